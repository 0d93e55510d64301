/*
 * Builds receivers whose rates come from actual measure amounts in the analysis model's summary
 * table. The summary rows are queried with fixed status and situation filters, the org, period and
 * account scope, and the receiver entry's dimension conditions. The rule's receiver limits are
 * then applied to the result. The rows are grouped by the group-scheme dimensions plus the
 * receiver dimensions, and the measure is summed. The grouped rows go to ShareRateExecutor, which
 * turns them into rated receiver maps. The account scope comes from the rule's account filter,
 * evaluated against the entity that backs the model's account dimension.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.executor.allocation.ShareRateExecutor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class ShareAccountReceiverProcessor extends AbstractShareReceiverProcessor {
    private static final Log logger = LogFactory.getLog(ShareAccountReceiverProcessor.class);

    private static final String ALGO = ShareAccountReceiverProcessor.class.getName();

    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {

        // 接收方不限的是：维度编码 接收方比例来源的是：接收方度量
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        // A set, so a receiver dimension repeated in the entry is grouped on only once.
        Set<String> recvDimNums = new HashSet<>(parseReceiverDimNums(receiverEntry));

        List<Map<String, String>> receiverList;
        // The raw query DataSet stays open until grouping has read every row from it. It is closed
        // when the try block ends, before the rates are returned.
        try (DataSet resultDataSet = getModelResultDataSet(allocationRule, execConfig)) {
            // 分组方案的分组维度值+接收方字段 构成数据公式
            Set<String> groupDimNums = allocationRule.getRelatedGroupDimNums();
            // 接收方比例来源度量
            String groupMeasureNum = allocationRule.getMeasure().getString("number");
            receiverList =
                buildReceiverDataAndRate(resultDataSet, groupMeasureNum, groupDimNums, recvDimNums, allocationRule);
        }
        logger.info("[FI-PA] ShareAccountReceiverProcessor createReceiverList success!");
        return receiverList;
    }

    private List<Map<String, String>> buildReceiverDataAndRate(DataSet resultDataSet, String groupMeasureNum,
        Set<String> groupDimNums, Set<String> recvDimNums, AllocationRule allocationRule) {
        List<Map<String, Object>> originReceiverDatas = new ArrayList<>(16);
        // Unions the group dimensions and the receiver dimensions. Each distinct combination of
        // these values becomes one receiver candidate row.
        Set<String> recvGroupDimNums = new HashSet<>(groupDimNums);
        recvGroupDimNums.addAll(recvDimNums);
        try (DataSet detailResultDataSet = resultDataSet.groupBy(recvGroupDimNums.toArray(new String[0]))
            .sum(groupMeasureNum).finish()) {
            // 混合模型数据按照接收方规则分组、求和
            //result = [{"factorValue":xxxx,"dimNum":"dimNumValue"},{},{}...]
            for (Row row : detailResultDataSet) {
                // The summed measure is stored under the fixed key "factorValue", next to the
                // dimension values, as the input ShareRateExecutor expects.
                BigDecimal oneMeasure = row.getBigDecimal(groupMeasureNum);
                Map<String, Object> map = new HashMap<>(16);
                map.put("factorValue", oneMeasure);
                for (String fieldName : recvGroupDimNums) {
                    // Values are stored as strings, so a null dimension value becomes "null".
                    map.put(fieldName, String.valueOf(row.get(fieldName)));
                }
                originReceiverDatas.add(map);
            }
        }
        // 计算比例
        ShareRateExecutor shareRateExecutor = new ShareRateExecutor(allocationRule, groupDimNums, recvGroupDimNums);
        return shareRateExecutor.buildRate(originReceiverDatas);
    }

    /**
     * 获取混合模型数据
     */
    private DataSet getModelResultDataSet(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // The summary entity number is derived from the analysis model itself, so each model
        // queries its own table.
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(allocationRule.getAnalysisModel());
        // 获取汇总表
        String summaryEntityNumber = analysisModelTable.buildSummaryEntityNum();

        List<String> modelFields = this.getModelFields(allocationRule);
        QFilter modelQFilter = getModelQFilter(allocationRule, execConfig);
        // Selects only the receiver dimensions, the group dimensions and the measure, which are
        // exactly the fields that grouping and limit filtering read later.
        DataSet receiverDataSet =
            QueryServiceHelper.queryDataSet(ALGO, summaryEntityNumber, String.join(",", modelFields),
                new QFilter[] {modelQFilter}, null);
        List<Map<String, Object>> receiverLimitList =
            this.parseReceiverLimit(allocationRule.getReceiverLimitEntry());
        return filterDimValueByReceiverLimit(receiverDataSet, receiverLimitList, allocationRule.getLimitType());
    }

    private List<String> getModelFields(AllocationRule allocationRule) {
        // A LinkedHashSet keeps the select list in a fixed order. A dimension that is both a
        // receiver and a group dimension is selected once.
        LinkedHashSet<String> fields = new LinkedHashSet<>(16);
        fields.addAll(this.parseReceiverDimNums(allocationRule.getReceiverEntry()));
        fields.addAll(allocationRule.getRelatedGroupDimNums());
        String groupMeasureNum = allocationRule.getMeasure().getString("number");
        fields.add(groupMeasureNum);
        return new ArrayList<>(fields);
    }

    /**
     * 过滤出模型数据
     */
    private QFilter getModelQFilter(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // Resolved first because the org, period and account filter needs the account ids.
        Set<Object> accountIdSet = getAccountIdSet(allocationRule);
        // 混合模型结果按数据状态、汇总状态、情景类型过滤
        QFilter qFilter = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode())
            .and(new QFilter("collectstatus", "=", Long.valueOf(OperationStatusEnum.USED.getLongCode())))
            .and(new QFilter("situationtype", "=", Long.valueOf(PASituationTypeEnum.ACTUAL.getLongCode())));

        // Orgs are restricted to the execution's orgs only when multi-org sharing is NO; otherwise
        // null is passed to the helper for the org argument.
        List<Long> orgIds =
            MultiOrgShareEnum.NO == allocationRule.getMultiOrgShare() ? execConfig.getOrgIds() : null;

        QFilter orgPeriodAccountQFilter =
            PAExecutorHelper.buildOrgPeriodAccountQFilter(allocationRule.getAnalysisModel(), orgIds,
                execConfig.getPeriod(), execConfig.getStartDate(), execConfig.getEndDate(), accountIdSet);

        QFilter receiverQFilter = this.buildQFilterOfReceiverEntry(allocationRule.getReceiverEntry());
        return qFilter.and(orgPeriodAccountQFilter).and(receiverQFilter);
    }

    private QFilter buildQFilterOfReceiverEntry(DynamicObjectCollection receiverEntry) {
        // Starts from an always-true condition, so a receiver entry with no rows adds no
        // restriction.
        QFilter qFilter = QFilter.of("1=1");
        for (DynamicObject dy : receiverEntry) {
            String type = dy.getString("receivedimtype");
            String number = dy.getDynamicObject("receivedimension").getString("number");
            String receiveCondition = dy.getString("comboreceive");
            String idStr = dy.getString("receivedimid");
            String valueStr = dy.getString("receivedimvalue");
            String text = dy.getString("receivedimensiontext_tag");
            String baseEntityId = dy.getString("receivematename");
            String value = "";
            // In and not in value by text，others by value
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            // Only IN and NOT IN conditions get a value resolved from the entry's text, id and
            // value fields. Other conditions pass no resolved value.
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                value = ModelUtil.getDimValue(type, text, idStr, valueStr);
            }
            QFilter dimQFilter = ModelUtil.getDimQFilter(type, number, baseEntityId, receiveCondition, value);
            qFilter.and(dimQFilter);
        }
        return qFilter;
    }

    /**
     * 获取混合模型中的子科目
     */
    private Set<Object> getAccountIdSet(AllocationRule allocationRule) {
        DynamicObjectCollection dimensionEntry =
            allocationRule.getAnalysisModel().getDynamicObjectCollection("dimension_entry");
        // 原表过滤条件
        String accountFilterStr = allocationRule.getAccountFilter();
        long accountDimId = 0;
        // Scans every dimension; if more than one is marked as account, the last one wins.
        for (DynamicObject dim : dimensionEntry) {
            String necessity = dim.getString("necessity_dim");
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                accountDimId = dim.getLong("dimension_id");
            }
        }
        // 科目维度
        DynamicObject accountDimDynamicObject = PADimensionHelper.loadDimension(accountDimId);
        // Fails the whole build when the account dimension cannot be loaded, because no account
        // scope could be formed.
        if (Objects.isNull(accountDimDynamicObject)) {
            logger.error("[FI-PA]ReceiverBuildExecutor Build account is null");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "account is null");
        }
        // 科目维度的来源实体
        String accountEntityName =
            accountDimDynamicObject.getDynamicObject("dimensionsource").getPkValue().toString();
        // 去掉维度编码前缀
        String filterJson = accountFilterStr.replace(accountDimDynamicObject.getString("number") + ".", "");
        QFilter accountFilter = this.getQFilterFromFilterCondition(filterJson, accountEntityName);
        QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(accountDimDynamicObject);
        // The keys of the loaded map are the primary keys of the matching accounts, and they
        // become the account id set.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(accountEntityName,
            new QFilter[] {accountFilter, dimensionTypeQFilter});
        return loadFromCache.keySet();
    }

    private QFilter getQFilterFromFilterCondition(String filterJson, String entityNumber) {
        // The filter JSON is parsed into a FilterCondition and compiled against the metadata of
        // the named entity, so its field names must exist on that entity.
        FilterCondition filterCondition =
            SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        FilterBuilder filterBuilder =
            new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    // 根据接收方限制过滤模型数据
    private DataSet filterDimValueByReceiverLimit(DataSet receiverDataSet,
        List<Map<String, Object>> receiverLimitList, String limitType) {
        // With no limit rows the data is returned unchanged whatever the limit type, so an include
        // limit with no rows does not filter every row out.
        if (receiverLimitList.isEmpty()) {
            return receiverDataSet;
        }
        // 为1时是包含
        if ("1".equals(limitType)) {
            return receiverDataSet.filter(this.includeReceiverLimitFunc(receiverLimitList));
        } else if ("0".equals(limitType)) {
            return receiverDataSet.filter(this.excludeReceiverLimitFunc(receiverLimitList));
        }
        return receiverDataSet;
    }
}
