/*
 * Builds the AlgoX data inputs for a generate rule's sender, reading the analysis model's summary
 * data through ORM or as grouped SQL, chosen by the summary table's storage flag. Both paths share
 * one filter step: the period dimension is set equal to the execution config's period, ANDed with
 * the rule's model filter when one exists, then split across the execution org ids. Each split
 * filter yields one input.
 */
package kd.fi.pa.engine.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.builder.SqlBuilder;
import kd.fi.pa.engine.model.GenerateRule;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.business.GenerateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.filter.XFilter;
import kd.fi.pa.filter.XFilterType;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.helper.PAFilterHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.rule.PAGenerateRuleHelper;

/**
 * 生成规则发送器构造类
 */
public class GenerateSenderBuildExecutor {

    private static final Log logger = LogFactory.getLog(GenerateSenderBuildExecutor.class);
    private static final String ALGO = GenerateSenderBuildExecutor.class.getName();

    /**
     * Only its model filter is read, to build the rule-controlled part of every input's filter.
     */
    private final GenerateRule generateRule;
    /**
     * Passed with the rule's model filter to build that filter. No other use is made of it here.
     */
    private final DynamicObject analysisModel;

    public GenerateSenderBuildExecutor(GenerateRule generateRule, DynamicObject analysisModel) {
        this.generateRule = generateRule;
        this.analysisModel = analysisModel;
    }

    /**
     * 构建 inputs
     */
    public Input[] buildAlgoXInputs(GenerateBusinessDTO businessDTO, LogConfigDTO execConfig) {
        AnalysisModelTable analysisModelTable = businessDTO.getModelConfigDTO().getAnalysisModelTable();
        // True yields DbInputs with SQL against the summary table. False yields OrmInputs against
        // the summary entity. Both produce one input per org-split filter.
        if (analysisModelTable.isUseCk()) {
            return buildCKInputs(businessDTO, execConfig);
        } else {
            return buildOrmInputs(businessDTO, execConfig);
        }
    }

    /**
     * 根据模型构建Orm inputs
     *
     * @param businessDTO businessDTO
     * @param execConfig       execConfig
     * @return OrmInput[]
     */
    public Input[] buildOrmInputs(GenerateBusinessDTO businessDTO, LogConfigDTO execConfig) {

        // 解析字段
        AnalysisModelConfigDTO modelConfigDTO = businessDTO.getModelConfigDTO();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());

        String summaryEntityNumber = businessDTO.getModelConfigDTO().getAnalysisModelTable().buildSummaryEntityNum();
        List<Field> fields = fieldBuilder.buildSelectSummaryFields();
        String fieldNames = fields.stream().map(Field::getName).collect(Collectors.joining(","));
        // Period, model filter and org split all come from one helper, so this path and the SQL
        // path apply the same conditions.
        QFilter[] includeOrgQFilters = getQFilterIncludeOrg(execConfig, businessDTO.getModelConfigDTO().getAnalysisModelDimension());
        logger.info(String.format("[FI-PA] GenerateSenderBuildExecutor BuildAlgoX success! entityNumber:%s, fields:%s, qFilter:%s",
                summaryEntityNumber, fieldNames, Arrays.toString(includeOrgQFilters)));

        List<OrmInput> ormInputList = new ArrayList<>(includeOrgQFilters.length);
        for (QFilter qFilter : includeOrgQFilters) {
            // Inputs differ only in their filter; entity number, select list and algo name are
            // shared.
            ormInputList.add(new OrmInput(ALGO, summaryEntityNumber, fieldNames, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[0]);
    }

    /**
     * 根据模型构建Ck inputs
     *
     * @param generateBusinessDTO generateBusinessDTO
     * @param execConfig       execConfig
     * @return input[]
     */
    private Input[] buildCKInputs(GenerateBusinessDTO generateBusinessDTO, LogConfigDTO execConfig) {

        AnalysisModelConfigDTO modelConfigDTO = generateBusinessDTO.getModelConfigDTO();
        // 解析字段
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelDimension analysisModelDimension = modelConfigDTO.getAnalysisModelDimension();
        AnalysisModelMeasure analysisModelMeasure = modelConfigDTO.getAnalysisModelMeasure();
        String summaryTableNumber = modelConfigDTO.getAnalysisModelTable().buildSummaryTableNum();

        List<Field> fields = fieldBuilder.buildSelectSummaryFields();
        QFilter[] includeOrgQFilters = null;
        try {
            // 切换成sql
            XFilterType.set(XFilterType.SQL);
            // The helper is called while SQL mode is set, so every filter it returns can be
            // written into the WHERE clause as text through toString().
            includeOrgQFilters = getQFilterIncludeOrg(execConfig, analysisModelDimension);
        } finally {
            // Cleared in finally so the SQL mode is removed even when building the filters throws.
            XFilterType.remove();
        }

        logger.info(String.format("[FI-PA] DerivationSenderBuildExecutor BuildAlgoX success! tableNumber:%s, fields:%s, qFilter:%s",
                summaryTableNumber, fields.stream().map(Field::getName).collect(Collectors.joining(",")), Arrays.toString(includeOrgQFilters)));

        // Row meta built from the same summary field list as the ORM path, shared by every
        // DbInput.
        RowMeta summaryRowMeta = new RowMeta(fields.toArray(new Field[0]));
        Input[] inputs = new Input[includeOrgQFilters.length];
        for (int i = 0; i < inputs.length; i++) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // 按维度分组汇总各指标
            sqlBuilder.append("select");
            // fid is not grouped, so min picks one id per group. Each dimension is selected as its
            // f-prefixed column, and each ordinary or calculated measure is summed under its own
            // name.
            sqlBuilder.append("min(fid) fid");
            for (String dim : analysisModelDimension.getDimensionNumberList()) {
                sqlBuilder.append(",f" + dim);
            }
            for (String measure : analysisModelMeasure.getOrdMeasureNumberList()) {
                sqlBuilder.append(",sum(f" + measure + ") f" + measure);
            }
            for (String measure : analysisModelMeasure.getCalcMeasureNumberList()) {
                sqlBuilder.append(",sum(f" + measure + ") f" + measure);
            }
            sqlBuilder.append("from " + summaryTableNumber);
            sqlBuilder.append("where");
            // The filter is inlined as SQL text, which is why the DbInput gets an empty parameter
            // array.
            sqlBuilder.append(includeOrgQFilters[i].toString());
            sqlBuilder.append("group by");
            // Groups by the same dimensions in the same order as the select list.
            List<String> groupFields = analysisModelDimension.getDimensionNumberList().stream().map(field -> "f" + field).collect(Collectors.toList());
            sqlBuilder.append(String.join(",", groupFields));
            String sql = sqlBuilder.toSql();

            inputs[i] = new DbInput(summaryTableNumber, "fias.ck",
                    sql, new Object[]{}, summaryRowMeta);
        }

        return inputs;
    }


    /**
     * 按组织数量上限拆分过滤条件
     *
     * @param execConfig execConfig
     * @return 包含组织维度的过滤条件
     */
    private QFilter[] getQFilterIncludeOrg(LogConfigDTO execConfig, AnalysisModelDimension analysisModelDimension) {
        // 组织过滤字段
        String orgNum = analysisModelDimension.getOrgDim().getNumber();
        // 期间过滤字段
        String periodNum = analysisModelDimension.getPeriodDim().getNumber();
        // 规则控制过滤条件
        String modelFilter = generateRule.getModelFilter();
        // May return null. That case is handled by the null check below.
        QFilter modelQFilter = PAGenerateRuleHelper.getModelQFilter(analysisModel, modelFilter);
        // 期间过滤
        QFilter periodFilter = new XFilter(periodNum, "=", execConfig.getPeriod());
        // Example: period id 5 and a non-null model filter M give period = 5 AND M. With a null
        // model filter, only period = 5 remains.
        QFilter periodAndModelQFilter = null != modelQFilter ? periodFilter.and(modelQFilter) : periodFilter;
        int maxOrgInputCount = PACustomParamHelper.getMaxOrgInputCount();
        // The org ids travel as an array together with the limit read from custom parameters. The
        // callers create one input for each filter returned.
        return PAFilterHelper.splitQFilters(periodAndModelQFilter, orgNum, execConfig.getOrgIds().toArray(new Long[0]), maxOrgInputCount);
    }

}
