/*
 * Maps each source row to one generated detail row. Unless the rule allows cross-org data, the
 * row's org must be in the execution's org set, otherwise an exception is thrown. The row is then
 * converted to the result meta, given the execution period and the status, link and log fields,
 * and hashed into dimhash when that field exists. The result meta is the source meta plus fifteen
 * fields and is exposed through getResultRowMeta for callers that describe the mapped output.
 */
package kd.fi.pa.enginealgox.func.generate;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.GenerateRule;
import kd.fi.pa.enginealgox.model.business.GenerateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

public class GenerateResultMapFunction extends MapFunction {

    private static final long serialVersionUID = -4564259573385214914L;

    private final PARowMetaBuilder rowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    private final PAIdCreator idCreator;

    private final Long executionLogId;

    private final Long ruleExecutionLogId;

    private final String periodNumber;

    private final Long periodId;

    /**
     * Taken from the generate rule. When true, rows of any org pass the org check.
     */
    private final Boolean isCrossOrg;

    private final String orgField;

    /**
     * Copied into a HashSet for the per-row contains lookup.
     */
    private final Set<Long> orgIds;

    private final List<String> modelHashDimensionNumberList;

    public GenerateResultMapFunction(final RowMeta rowMeta,
        final GenerateBusinessDTO generateBusinessDTO) {

        final AnalysisModelConfigDTO modelConfigDTO = generateBusinessDTO.getModelConfigDTO();

        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        this.resultRowMetaBuilder = initResultRowMetaBuilder(rowMeta);

        this.idCreator = new PAIdCreator();
        final LogConfigDTO logConfigDTO = generateBusinessDTO.getLogConfigDTO();
        this.executionLogId = logConfigDTO.getExecutionLogId();
        this.ruleExecutionLogId = logConfigDTO.getRuleExecutionLogId();

        // The period dimension's field number; each generated row gets periodId written into it.
        this.periodNumber = modelConfigDTO.getAnalysisModelDimension().getPeriodDim().getNumber();
        this.periodId = logConfigDTO.getPeriod();

        final GenerateRule generateRule = generateBusinessDTO.getGenerateRuleConfigDTO().getGenerateRule();
        this.isCrossOrg = generateRule.getCrossOrg();

        this.orgField = modelConfigDTO.getAnalysisModelDimension().getOrgDim().getNumber();
        this.orgIds = new HashSet<>(logConfigDTO.getOrgIds());
        this.modelHashDimensionNumberList = modelConfigDTO.getAnalysisModelDimension().getHashDimensionNumberList();
    }

    @Override
    public RowX map(final RowX row) {

        final PARowXProcessor sourceRowXProcessor = this.rowMetaBuilder.create(row);

        //校验跨组织
        final Object orgObj = sourceRowXProcessor.getValue(this.orgField);
        // Rows without an org value skip the check even when cross-org is off.
        if (!this.isCrossOrg && null != orgObj) {
            // The org value goes through toString, so a number or numeric string both work. For
            // example, org 100 against the set {1, 2} fails the check below.
            final Long orgId = Long.valueOf(orgObj.toString());
            if (!this.orgIds.contains(orgId)) {
                //不跨组织，只能进入所选执行的组织范围，否则不允许生成
                String orgName = "";
                final DynamicObject orgObject = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
                // The name is only for the message. It stays empty when the org is not found in
                // the cache.
                orgName = null != orgObject ? orgObject.getString("name") : orgName;
                // Throws instead of dropping the row, so one out-of-range row ends the map with
                // this message.
                throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS,
                    ResManager
                        .loadKDString(
                            "请调整定制规则或重新选择执行的组织范围，定制生成数据的以下组织不在所选组织范围之内：%s。",
                            "GenerateResultMapFunction_0", "fi-pa-business", orgName));
            }
        }

        final long detailId = idCreator.getId();

        // Kept as execparentbillid so the generated row points back to its source, while summaryid
        // is set to 0.
        final Object summaryId = sourceRowXProcessor.getValue("id");

        final PARowXProcessor resultRowXProcessor = this.resultRowMetaBuilder.createConversion(sourceRowXProcessor);
        //设置期间值
        resultRowXProcessor.updateValue(this.periodNumber, this.periodId);

        //设置其他字段
        final Date curDate = new Date();
        // Sets the status fields that initResultRowMetaBuilder added: detail, generated, unused,
        // del 1, offstatus 0 and situationtype 0.
        final RowX generateRowX = resultRowXProcessor
            .updateValue("id", detailId)
            .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
            .updateValue("datastatus", DataStatusEnum.GENERATE.getLongCode())
            .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())

            .updateValue("del", 1L)
            .updateValue("offstatus", 0L)
            .updateValue("situationtype", 0L)

            .updateValue("createtime", curDate)
            .updateValue("summaryid", 0L)
            .updateValue("sourceformid", " ")
            .updateValue("sourcebillid", 0L)
            .updateValue("execlogid", executionLogId)
            .updateValue("subexeclogid", ruleExecutionLogId)
            .updateValue("execparentbillid", summaryId)
            .updateValue("createstamp", curDate.getTime())
            .getRowX();
        // Hashes only after every dimension value is in place. The check still guards the index
        // even though dimhash is always added to this meta.
        int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
        if (index >= 0) {
            generateRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(),
                generateRowX, this.modelHashDimensionNumberList));
        }

        return generateRowX;
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }

    /**
     * Builds a new builder over the source meta rather than reusing rowMetaBuilder. It adds the
     * status, hash and time fields too, so the source rows need not carry them.
     */
    private PARowMetaBuilder initResultRowMetaBuilder(final RowMeta resultRowMeta) {
        //原行id
        final Field summaryIdField = new Field("summaryid", DataType.LongType);
        //源单id
        final Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        //源单标识
        final Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        //执行日志id
        final Field execLogIdField = new Field("execlogid", DataType.LongType);
        //子批次id
        final Field subExecLogIdField = new Field(
            "subexeclogid", DataType.LongType);
        //原行id
        final Field execParentBillId = new Field(
            "execparentbillid", DataType.LongType);
        //时间戳
        final Field createStamp = new Field("createstamp", DataType.LongType);

        //数据采集表-单据状态
        final Field collectStatus = new Field("collectstatus", DataType.LongType);
        //数据采集表-数据来源状态
        final Field dataStatus = new Field("datastatus", DataType.LongType);
        //数据采集表-对象状态
        final Field operationStatus = new Field("operationstatus", DataType.LongType);
        //数据采集表-是否生效
        final Field delStatus = new Field("del", DataType.LongType);
        //数据采集表-抵消状态
        final Field offStatus = new Field("offstatus", DataType.LongType);
        //数据采集表-情况类型
        final Field situationType = new Field("situationtype", DataType.LongType);
        //数据采集表-维度属性hash
        final Field dimHash = new Field("dimhash", DataType.StringType);
        //数据采集表-创建时间
        final Field createTime = new Field("createtime", DataType.DateType);

        return new PARowMetaBuilder(resultRowMeta)
            .addFields(summaryIdField, sourceBillIdField, sourceFormIdField, execLogIdField, subExecLogIdField,
                execParentBillId, createStamp, collectStatus, dataStatus, operationStatus, delStatus, offStatus,
                situationType, dimHash, createTime);
    }
}
