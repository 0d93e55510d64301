/*
 * Builds the AlgoX data inputs that feed a derivation rule's sender, reading the analysis model's
 * summary data either through ORM or as grouped SQL, depending on the summary table's storage
 * flag. Both paths first build one base filter: the period/time and account conditions from the
 * execution config, ANDed with every sender-entry condition. That filter is then split by the
 * executing org ids, and each resulting filter becomes one input. The rule and model given to the
 * constructor supply the sender entries and dimension rows; the business DTO and execution config
 * are passed on each call.
 */
package kd.fi.pa.engine.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.builder.SqlBuilder;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.filter.XFilter;
import kd.fi.pa.filter.XFilterType;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PAFilterHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 推导规则发送器构造类
 */
public class DerivationSenderBuildExecutor {

    private static final Log logger = LogFactory.getLog(DerivationSenderBuildExecutor.class);
    /**
     * The class name is used as the algo name for every OrmInput this class creates.
     */
    private static final String ALGO = DerivationSenderBuildExecutor.class.getName();

    /**
     * Supplies the sender entries read by both filter-building steps, so its entries shape every
     * input's filter.
     */
    private final DerivationRule derivationRule;
    /**
     * Only its "dimension_entry" rows are read here, to find the period and account dimensions.
     */
    private final DynamicObject analysisModel;

    public DerivationSenderBuildExecutor(DerivationRule derivationRule, DynamicObject analysisModel) {
        this.derivationRule = derivationRule;
        this.analysisModel = analysisModel;
    }

    /**
     * 构建 AlgoX inputs
     */
    public Input[] buildAlgoXInputs(DerivationBusinessDTO derivationBusinessDTO, LogConfigDTO execConfig) {
        AnalysisModelTable analysisModelTable = derivationBusinessDTO.getModelConfigDTO().getAnalysisModelTable();
        // The storage flag alone picks the path. True yields DbInputs with hand-built SQL against
        // the summary table. False yields OrmInputs against the summary entity. Either way there
        // is one input per split filter.
        if (analysisModelTable.isUseCk()) {
            return buildCKInputs(derivationBusinessDTO, execConfig);
        } else {
            return buildOrmInputs(derivationBusinessDTO, execConfig);
        }
    }

    /**
     * 根据源模型构建Orm inputs
     *
     * @param derivationBusinessDTO      derivationBusinessDTO
     * @param execConfig execConfig
     * @return OrmInput[]
     */
    public Input[] buildOrmInputs(DerivationBusinessDTO derivationBusinessDTO, LogConfigDTO execConfig) {

        // 解析字段
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());

        String summaryEntityNumber = derivationBusinessDTO.getModelConfigDTO().getAnalysisModelTable().buildSummaryEntityNum();
        // This same field list serves as the ORM select list here and as the row meta in the SQL
        // path, so both paths read the same columns.
        List<Field> fields = fieldBuilder.buildSelectSummaryFields();
        String fieldNames = fields.stream().map(Field::getName).collect(Collectors.joining(","));

        // Holds everything except the org condition. The org condition is added per chunk by the
        // split below, so the base filter is built only once.
        QFilter excludeOrgQFilter = getQFilterExcludeOrg(execConfig);
        int maxOrgInputCount = PACustomParamHelper.getMaxOrgInputCount();
        String orgDimNumber = derivationBusinessDTO.getModelConfigDTO().getAnalysisModelDimension().getOrgDim().getNumber();
        // The org ids travel as an array together with the limit read from custom parameters. The
        // length of the returned filter array decides how many inputs are produced, and the code
        // indexes it directly with no empty check.
        QFilter[] includeOrgQFilters = PAFilterHelper.splitQFilters(excludeOrgQFilter, orgDimNumber, execConfig.getOrgIds().toArray(new Long[0]), maxOrgInputCount);
        logger.info(String.format("[FI-PA] DerivationSenderBuildExecutor BuildAlgoX success! entityNumber:%s, fields:%s, qFilter:%s",
                summaryEntityNumber, fieldNames, Arrays.toString(includeOrgQFilters)));

        List<OrmInput> ormInputList = new ArrayList<>(includeOrgQFilters.length);
        for (QFilter qFilter : includeOrgQFilters) {
            // Every input shares the same entity and select list and differs only in its filter,
            // given in the ORM array form.
            ormInputList.add(new OrmInput(ALGO, summaryEntityNumber, fieldNames, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[0]);
    }

    /**
     * 根据源模型构建Ck inputs
     *
     * @param derivationBusinessDTO      derivationBusinessDTO
     * @param execConfig execConfig
     * @return input[]
     */
    private Input[] buildCKInputs(DerivationBusinessDTO derivationBusinessDTO, LogConfigDTO execConfig) {

        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        // 解析字段
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelDimension analysisModelDimension = modelConfigDTO.getAnalysisModelDimension();
        AnalysisModelMeasure analysisModelMeasure = modelConfigDTO.getAnalysisModelMeasure();
        String summaryTableNumber = modelConfigDTO.getAnalysisModelTable().buildSummaryTableNum();

        List<Field> fields = fieldBuilder.buildSelectSummaryFields();
        // Initialised to null because it is only assigned inside the try block. The log and loop
        // below read it after the finally.
        QFilter[] includeOrgQFilters = null;
        try {
            // 切换成sql
            XFilterType.set(XFilterType.SQL);
            QFilter excludeOrgQFilter = getQFilterExcludeOrg(execConfig);
            int maxOrgInputCount = PACustomParamHelper.getMaxOrgInputCount();
            String orgDimNumber = analysisModelDimension.getOrgDim().getNumber();
            includeOrgQFilters = PAFilterHelper.splitQFilters(excludeOrgQFilter, orgDimNumber, execConfig.getOrgIds().toArray(new Long[0]), maxOrgInputCount);
        } finally {
            // Runs in finally so the SQL setting is cleared even if building the filters throws,
            // and later filter building is not left in SQL mode.
            XFilterType.remove();
        }

        logger.info(String.format("[FI-PA] DerivationSenderBuildExecutor BuildAlgoX success! tableNumber:%s, fields:%s, qFilter:%s",
                summaryTableNumber, fields.stream().map(Field::getName).collect(Collectors.joining(",")), Arrays.toString(includeOrgQFilters)));

        // A single row meta, built from the same summary field list as the ORM path, is shared by
        // every DbInput.
        RowMeta summaryRowMeta = new RowMeta(fields.toArray(new Field[0]));
        Input[] inputs = new Input[includeOrgQFilters.length];
        for (int i = 0; i < inputs.length; i++) {


            // Example: dimensions [org, period], ordinary measure [amount], no calc measures,
            // split filter F. The pieces appended are select, min(fid) fid, ,forg, ,fperiod,
            // ,sum(famount) famount, from T, where, F, group by, forg,fperiod.
            SqlBuilder sqlBuilder = new SqlBuilder();
            // 按维度分组汇总各指标
            sqlBuilder.append("select");
            // fid is not in the group-by, so it has to be aggregated. min keeps one fid for each
            // group of rows.
            sqlBuilder.append("min(fid) fid");
            for (String dim : analysisModelDimension.getDimensionNumberList()) {
                sqlBuilder.append(",f" + dim);
            }
            // Ordinary and calculated measures are both summed over each dimension group and keep
            // their own f-prefixed column names.
            for (String measure : analysisModelMeasure.getOrdMeasureNumberList()) {
                sqlBuilder.append(",sum(f" + measure + ") f" + measure);
            }
            for (String measure : analysisModelMeasure.getCalcMeasureNumberList()) {
                sqlBuilder.append(",sum(f" + measure + ") f" + measure);
            }
            sqlBuilder.append("from " + summaryTableNumber);
            sqlBuilder.append("where");
            // The filter is inlined as SQL text, so the DbInput below is given an empty parameter
            // array.
            sqlBuilder.append(includeOrgQFilters[i].toString());
            sqlBuilder.append("group by");
            // Lists the same dimensions in the same order as the select, so every selected
            // non-aggregated column is grouped.
            List<String> groupFields = analysisModelDimension.getDimensionNumberList().stream().map(field -> "f" + field).collect(Collectors.toList());
            sqlBuilder.append(String.join(",", groupFields));
            String sql = sqlBuilder.toSql();

            inputs[i] = new DbInput(summaryTableNumber, "fias.ck",
                    sql, new Object[]{}, summaryRowMeta);
        }

        return inputs;
    }


    /**
     * 获取过滤维度(不包含组织维度)
     *
     * @return QFilter
     */
    private QFilter getQFilterExcludeOrg(LogConfigDTO execConfig) {
        // Starts from an always-true filter, so the later ANDs have a base even when no dimension
        // or sender entry adds anything.
        QFilter qFilter = XFilter.defaultTrue();
        processQFilterByDimEntryExcludeOrg(qFilter, execConfig);
        // Runs after the period/account step. Each sender-entry condition is ANDed onto the same
        // filter object.
        processQFilterBySenderEntry(qFilter);
        return qFilter;
    }

    /**
     * 从分录获取部分维度数据(期间、科目，不经过数据匹配，直接取执行配置的值)
     *
     * @param qFilter 初始过滤条件
     */
    private void processQFilterByDimEntryExcludeOrg(QFilter qFilter, LogConfigDTO execConfig) {

        DynamicObjectCollection senderEntry = derivationRule.getSendEntryEntity();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        // 是否关联发送维度维度包含科目
        boolean sendDimContainsAccount = false;
        // 获取分录科目
        DynamicObject accountDynamicObject = dimensionEntry.stream()
                .filter(dy -> StringUtils.equals(DimensionNecessityEnum.ACCOUNT.getCode(), dy.getString("necessity_dim")))
                .findFirst()
                .orElse(null);
        // Looks only at the first dimension row whose necessity is account. If any sender entry
        // sends that dimension, the flag is set, and the execution config's account ids are then
        // not applied below. Without an account row the flag stays false.
        if (accountDynamicObject != null) {
            String accountNumber = accountDynamicObject.getDynamicObject("dimension").getString("number");
            for (DynamicObject sendDynamicObject : senderEntry) {
                if (StringUtils.equals(accountNumber,
                        sendDynamicObject.getDynamicObject("senddimension").getString("number"))) {
                    sendDimContainsAccount = true;
                }
            }
        }

        // Values taken straight from the execution config. Period and account are not matched
        // against data here.
        Long periodId = execConfig.getPeriod();
        Set<Long> accountIdSet = execConfig.getAccountIdSet();
        Date startDate = execConfig.getStartDate();
        Date endDate = execConfig.getEndDate();
        for (DynamicObject dim : dimensionEntry) {
            // 维度编码
            String number = dim.getDynamicObject("dimension").getString("number");
            // 指标类型
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));
            // Rows whose necessity code maps to no enum value add no condition.
            if (necessityEnum == null) {
                continue;
            }
            switch (necessityEnum) {
                case PERIOD:
                    // The config's period id takes priority. Example: period id null with start
                    // and end dates set gives a date-range filter on that dimension. A non-null
                    // period id gives a plain filter on the period id, and the dates are ignored.
                    if (Objects.isNull(periodId)) {
                        // 时间维度
                        PAExecutorHelper.processTimeDimFilter(qFilter, number, startDate, endDate);
                    } else {
                        // 期间维度
                        PAExecutorHelper.processCommonFilter(qFilter, number, periodId);
                    }
                    break;
                case ACCOUNT:
                    //如果分发维度不有科目则添加过滤
                    if (!sendDimContainsAccount) {
                        // Added only when no sender entry sends the account dimension, so the
                        // account ids do not filter a dimension the sender entries already
                        // constrain.
                        PAExecutorHelper.processCommonFilter(qFilter, number, accountIdSet);
                    }
                    break;
                // Every other necessity, the org dimension included, adds nothing here. Org is
                // handled by the later split.
                default:
            }
        }
    }

    /**
     * 根据发送维度分录追加过滤条件
     */
    private void processQFilterBySenderEntry(QFilter qFilter) {

        DynamicObjectCollection senderEntry = derivationRule.getSendEntryEntity();
        for (DynamicObject sendDynamicObject : senderEntry) {
            // Reads the dimension number and type through the referenced send dimension, along
            // with the entry's own condition, text tag and base-data type fields.
            String number = sendDynamicObject.getString("senddimension.number");
            String type = sendDynamicObject.getString("senddimension.dimensiontype");
            String sendCondition = sendDynamicObject.getString("combofield");
            String text = sendDynamicObject.getString("dimensiontext_tag");
            String baseEntityId = sendDynamicObject.getString("dimensiontype_basedata");
            String value = "";
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(sendCondition);
            // A dimension value is resolved from type and text only for IN and NOT_IN. Every other
            // condition passes an empty string as the value.
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                value = ModelUtil.getDimValue(type, text);
            }

            QFilter dimQFilter = ModelUtil.getDimQFilter(type, number, baseEntityId, sendCondition, value);

            // The return value of and() is discarded, so this condition reaches the caller only
            // through the qFilter object passed in.
            qFilter.and(dimQFilter);
        }
    }
}
