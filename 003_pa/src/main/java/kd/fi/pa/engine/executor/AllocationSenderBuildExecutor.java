/*
 * Builds the sender side of an allocation run: the AlgoX inputs that read summary rows of the
 * analysis model, and the sending rate for each organization. Both input builders first build one
 * shared filter with no organization condition. It comes from the model's period and account
 * dimensions and from every sender entry of the rule. PAFilterHelper.splitQFilters then splits
 * that filter over the organization ids, using the configured page size, and each resulting filter
 * becomes its own input. Tables flagged isUseCk are read through grouped SQL in DbInputs, and all
 * others through OrmInputs. Sending rates come either from the rule's fixed percentage or from the
 * entries of a rule execution log record.
 */
package kd.fi.pa.engine.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.builder.SqlBuilder;
import kd.fi.pa.common.enums.SendRateTypeEnum;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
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
import kd.fi.pa.model.anamodel.Dimension;

/**
 * 发送方数据构建
 */
public class AllocationSenderBuildExecutor {

    private final static Log logger = LogFactory.getLog(AllocationSenderBuildExecutor.class);

    /**
     * The class name, used as the algo key of every OrmInput created here.
     */
    private static final String ALGO = AllocationSenderBuildExecutor.class.getName();

    private final AllocationRule allocationRule; // 分摊规则对象
    private final DynamicObject analysisModel; // 模型实体对象

    public AllocationSenderBuildExecutor(AllocationRule allocationRule, DynamicObject analysisModel) {
        this.allocationRule = allocationRule;
        this.analysisModel = analysisModel;
    }

    /**
     * 构建AlgoX数据来源。
     *
     * @param allocationBusinessDTO 分摊中心业务DTO
     * @param execConfig            执行配置DTO
     * @return 构建的数据源
     */
    public Input[] buildAlgoXInputs(AllocationBusinessDTO allocationBusinessDTO, LogConfigDTO execConfig) {
        AnalysisModelTable table = allocationBusinessDTO.getModelConfigDTO().getAnalysisModelTable();
        // 根据汇总表类型选择不同的输入类型生成数据集
        if (table.isUseCk()) {
            return buildCKInputs(allocationBusinessDTO, execConfig);
        }
        return buildOrmInputs(allocationBusinessDTO, execConfig);
    }

    /**
     * Creates one OrmInput for each filter returned by splitQFilters, and all of them select the
     * same summary fields from the same summary entity.
     */
    private Input[] buildOrmInputs(AllocationBusinessDTO allocationBusinessDTO, LogConfigDTO execConfig) {
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());

        String entityNumber = analysisModelTable.buildSummaryEntityNum();

        List<Field> fields = fieldBuilder.buildSelectSummaryFields();
        // The field names joined with commas make up the ORM select list.
        String fieldStr = fields.stream().map(Field::getName).collect(Collectors.joining(","));

        QFilter apportionQFilter = getQFilterExcludeOrg(execConfig);

        // 组织筛选分页
        int pageSize = PACustomParamHelper.getMaxOrgInputCount();
        // The org dimension's number names the field that splitQFilters adds the organization
        // condition on.
        String orgDimNumber = allocationBusinessDTO.getModelConfigDTO().getAnalysisModelDimension().getOrgDim().getNumber();
        // execConfig.getOrgIds() is turned straight into an array here, so it must be non-null.
        QFilter[] qFilters = PAFilterHelper.splitQFilters(apportionQFilter, orgDimNumber, execConfig.getOrgIds().toArray(new Long[0]), pageSize);

        logger.info(String.format("[FI-PA] AllocationSenderBuildExecutor BuildAlgoX success! entityNumber:%s, fields:%s, qFilter:%s", entityNumber, fieldStr, Arrays.toString(qFilters)));

        List<OrmInput> ormInputList = new ArrayList<>(qFilters.length);
        for (QFilter qFilter : qFilters) {
            // Each filter page is converted to the array form that OrmInput takes.
            ormInputList.add(new OrmInput(ALGO, entityNumber, fieldStr, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[0]);
    }

    /**
     * Creates one grouped SQL query for each org page. It keeps min(fid) as the row id, groups by
     * every dimension column and sums the ordinary and calculated measure columns. Column names
     * are the model numbers with an "f" prefix, so dimensions org and period with measure amount
     * give select min(fid) fid, forg, fperiod, sum(famount) famount ... group by forg,fperiod.
     */
    private Input[] buildCKInputs(AllocationBusinessDTO allocationBusinessDTO, LogConfigDTO execConfig) {
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelDimension analysisModelDimension = modelConfigDTO.getAnalysisModelDimension();
        AnalysisModelMeasure analysisModelMeasure = modelConfigDTO.getAnalysisModelMeasure();
        String tableNumber = modelConfigDTO.getAnalysisModelTable().buildSummaryTableNum();
        // 所有选择字段
        List<Field> fields = fieldBuilder.buildSelectSummaryFields();

        QFilter[] qFilters;
        try {
            // The filters are built while XFilterType is set to SQL, because their string form is
            // later pasted into the where clause. The finally block removes the mode even if
            // building throws, so it does not carry over to later filter code.
            XFilterType.set(XFilterType.SQL);
            QFilter apportionQFilter = getQFilterExcludeOrg(execConfig);
            // 组织筛选分页
            int pageSize = PACustomParamHelper.getMaxOrgInputCount();
            String orgDimNumber = analysisModelDimension.getOrgDim().getNumber();
            qFilters = PAFilterHelper.splitQFilters(apportionQFilter, orgDimNumber, execConfig.getOrgIds().toArray(new Long[0]), pageSize);
        } finally {
            XFilterType.remove();
        }
        logger.info(String.format("[FI-PA] AllocationSenderBuildExecutor BuildAlgoX success! tableNumber:%s, fields:%s, qFilter:%s", tableNumber, fields.stream().map(Field::getName).collect(Collectors.joining(",")), Arrays.toString(qFilters)));

        // All page inputs share one row meta, built from the same field list used for the ORM
        // select.
        RowMeta summaryRowMeta = new RowMeta(fields.toArray(new Field[0]));

        Input[] sendInputs = new Input[qFilters.length];
        for (int i = 0; i < sendInputs.length; i++) {
            SqlBuilder sql = new SqlBuilder();
            // 设置dbInput属性
            sql.append("select");
            // select 部分
            sql.append("min(fid) fid");
            for (String dim : analysisModelDimension.getDimensionNumberList()) {
                sql.append(",f" + dim);
            }
            // 普通的可重复的
            for (String measure : analysisModelMeasure.getOrdMeasureNumberList()) {
                sql.append(",sum(f" + measure + ") f" + measure);
            }

            // Calculated measures are summed the same way as ordinary ones.
            for (String measure : analysisModelMeasure.getCalcMeasureNumberList()) {
                sql.append(",sum(f" + measure + ") f" + measure);
            }

            sql.append("from " + tableNumber);
            sql.append("where");
            // The where clause is this page's filter text, so its values sit in the SQL itself.
            sql.append(qFilters[i].toString());
            sql.append("group by");
            List<String> fieldStrList = analysisModelDimension.getDimensionNumberList().stream()
                    .map(field -> "f" + field)
                    .collect(Collectors.toList());
            sql.append(String.join(",", fieldStrList));
            String sqlStr = sql.toSql();
            // The DbInput gets no bind parameters because the filter values are already written
            // into the SQL text, and it reads through the "fias.ck" route.
            sendInputs[i] = new DbInput(tableNumber, "fias.ck", sqlStr, new Object[0], summaryRowMeta);
        }
        return sendInputs;
    }

    /**
     * 获取默认条件（不含组织）
     *
     * @param execConfig 执行配置
     * @return 默认Qfilter
     */
    private QFilter getQFilterExcludeOrg(LogConfigDTO execConfig) {
        // Starting from an always-true filter lets each condition be added with AND, so a rule
        // with no conditions leaves the rows unrestricted. The organization condition stays out
        // here so that splitQFilters can add it per page.
        QFilter qFilter = XFilter.defaultTrue();

        processQFilterByDimEntryExcludeOrg(qFilter, execConfig);

        processQFilterBySenderEntry(qFilter);
        return qFilter;
    }

    /**
     * 维度
     * 根据维度体的必填维度性质，添加过滤条件：期间、科目
     * 排除组织
     *
     * @param execConfig 执行配置
     */
    private void processQFilterByDimEntryExcludeOrg(QFilter qFilter, LogConfigDTO execConfig) {

        DynamicObjectCollection senderEntry = allocationRule.getSenderEntry();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        //先判断发送方是否包含科目维度
        boolean sendDimContainsAccount = false;
        // Only the first dimension entry marked as account is used to decide whether the sender
        // entries already filter on the account.
        final DynamicObject accountDynamicObject = dimensionEntry.stream()
                .filter(dy -> StringUtils.equals(DimensionNecessityEnum.ACCOUNT.getCode(), dy.getString("necessity_dim")))
                .findFirst()
                .orElse(null);
        if (null != accountDynamicObject) {
            final String accountNumber = accountDynamicObject.getDynamicObject("dimension").getString("number");
            // The flag is set when any sender entry targets the same dimension number. The loop
            // keeps going after a match, which has no further effect.
            for (DynamicObject sendDynamicObject : senderEntry) {
                if (StringUtils.equals(accountNumber, sendDynamicObject.getDynamicObject("senddimension").getString("number"))) {
                    sendDimContainsAccount = true;
                }
            }
        }

        //如果期间不为空，就取期间，否则按起止日期过滤
        Long periodId = execConfig.getPeriod();
        Set<Long> accountIdSet = execConfig.getAccountIdSet();
        Date startDate = execConfig.getStartDate();
        Date endDate = execConfig.getEndDate();
        for (DynamicObject dim : dimensionEntry) {
            String number = dim.getDynamicObject("dimension").getString("number");
            final DimensionNecessityEnum dimensionNecessity = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));
            // A necessity code that maps to no enum value makes the dimension add no condition.
            if (dimensionNecessity != null)
                switch (dimensionNecessity) {
                    case PERIOD:
                        // With no period id the period dimension is filtered by the start and end
                        // dates, and otherwise by the period id alone. For example, a null period
                        // with a start and end date gives a date-range condition.
                        if (Objects.isNull(periodId)) {
                            PAExecutorHelper.processTimeDimFilter(qFilter, number, startDate, endDate);
                        } else {
                            PAExecutorHelper.processCommonFilter(qFilter, number, periodId);
                        }
                        break;
                    case ACCOUNT:
                        //发送方存在科目，不做统一处理，走发送方的过滤，否则走统一过滤
                        if (!sendDimContainsAccount) {
                            // The execution config's account ids are used only here, when no
                            // sender entry already covers the account dimension.
                            PAExecutorHelper.processCommonFilter(qFilter, number, accountIdSet);
                        }
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * 发送方
     * 根据“发送方体”，添加过滤条件，排除组织
     */
    private void processQFilterBySenderEntry(QFilter qFilter) {
        DynamicObjectCollection senderEntry = allocationRule.getSenderEntry();
        final AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
        for (DynamicObject sendDynamicObject : senderEntry) {
            String type = sendDynamicObject.getString("senddimtype");
            String number = sendDynamicObject.getDynamicObject("senddimension").getString("number");
            String sendCondition = sendDynamicObject.getString("combofield");
            String idStr = sendDynamicObject.getString("dimensionid");
            String valueStr = sendDynamicObject.getString("dimensionvalue");
            String text = sendDynamicObject.getString("dimensiontext_tag");
            String baseEntityId = sendDynamicObject.getString("sendmatename");
            final Dimension dimension = analysisModelDimension.getDimensionMap().get(number);
            // For database-type dimensions, the base entity from the sender entry is replaced by
            // the model dimension's source entity number. A number that is missing from the model
            // keeps the entry's own value.
            if (dimension != null && dimension.getDimensionType().isDataBaseType()) {
                baseEntityId = dimension.getSrcEntityNum();
            }
            // The value stays empty unless the condition is IN or NOT_IN, so every other condition
            // reaches getDimQFilter with an empty value.
            String value = "";
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(sendCondition);
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                value = ModelUtil.getDimValue(type, text, idStr, valueStr);

            }
            QFilter dimQFilter = ModelUtil.getDimQFilter(type, number, baseEntityId, sendCondition, value);

            qFilter.and(dimQFilter);
        }
    }


    /**
     * 计算各个组织的分摊比例
     *
     * @param modelConfigDTO 模型配置DTO
     * @param execConfig     执行配置DTO
     * @return 组织-分摊比例
     */
    public Map<Long, BigDecimal> calculateSendRate(AnalysisModelConfigDTO modelConfigDTO, LogConfigDTO execConfig) {
        Map<Long, BigDecimal> orgToSendRateMap = new HashMap<>(10);
        SendRateTypeEnum sendRateType = allocationRule.getSendRateType();

        List<Long> orgIdList = execConfig.getOrgIds();
        if (CollectionUtils.isEmpty(orgIdList)) {
            return orgToSendRateMap;
        }

        switch (sendRateType) {
            case FIXED: // 固定比例
                // The fixed rate is stored as a percentage, and dividing by 100 always ends in a
                // finite decimal, so the divide without a scale cannot throw. For example, 12.5
                // becomes 0.125 for every org.
                BigDecimal oneHundred = new BigDecimal("100");
                for (Long orgId : orgIdList) {
                    // 填充每个组织为固定比例
                    orgToSendRateMap.put(orgId, allocationRule.getSendRate().divide(oneHundred));
                }
                break;
            case FASINDEX: // 指标
                // 获取指标口径组织
                long ruleExecutionLogId = execConfig.getRuleExecutionLogId();
                // Try-with-resources closes the DataSet even when reading a row fails.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("AllocationSenderBuildExecutor.calculateSendRate", "pa_ruleexeclog"
                        , "entryentity.org,entryentity.rate", new QFilter[]{new QFilter("id", "=", ruleExecutionLogId)}, null)) {
                    if (dataSet != null) {
                        for (Row row : dataSet) {
                            Long orgId = row.getLong("entryentity.org");
                            BigDecimal rate = row.getBigDecimal("entryentity.rate");
                            // A later row for the same org replaces the earlier one. Orgs missing
                            // from the execution config's list can still appear in the map.
                            orgToSendRateMap.put(orgId, rate);
                        }
                    }
                }
                break;
			default:
				break;

        }
        return orgToSendRateMap;
    }
    
}
