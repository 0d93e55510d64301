/*
 * Builds receivers and their rates for index-based allocation from values computed by the remote
 * index calculation service. getFasIndexDataSet turns the receiver entry into a map from dimension
 * id to allowed values. It adds the organizations, each checked for permission on the index, the
 * execution period and any missing related group dimensions. It then calls the service and opens
 * the cached result as a DataSet. getModelResultDataSet applies the receiver limits to that
 * DataSet. buildReceiverDataAndRate sums the index per combination of group and receiver
 * dimensions and hands the rows to ShareRateExecutor. Both DataSets are closed by
 * try-with-resources once their rows are read.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.engine.executor.allocation.ShareRateExecutor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;

/**
 * @Description 指标法分摊-分摊对象处理器
 */
public class ShareIndexReceiverProcessor extends AbstractShareReceiverProcessor {

    private static final Log logger = LogFactory.getLog(ShareIndexReceiverProcessor.class);
    /**
     * Name given to Algo.create when the service's cached result is opened as a DataSet.
     */
    private static final String ALGO = ShareIndexReceiverProcessor.class.getName();

    /**
     * 指标法分摊 获取分摊对象以及分摊对象的分摊率
     *
     * @param allocationRule 分摊规则
     * @param execConfig             分摊配置参数
     * @return 分摊对象分摊率
     */
    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // 分摊对象维度数据行列表
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();

        // 取出分摊对象维度编码列表. 接收规则中的维度集合
        Set<String> recvDimNums = new HashSet<>(parseReceiverDimNums(receiverEntry));
        // 根据指标分摊的 指标，分摊对象，对应的维度，组织维度以及使用组织组装好需要的cache，创建好算法DataSet，并且根据分摊对象的接收限制筛选对应的数据
        DataSet resultDataSet = getModelResultDataSet(allocationRule, execConfig);

        List<Map<String, String>> receiverList;
        // The DataSet is closed here, after buildReceiverDataAndRate has read all its rows, which
        // is why that method leaves its argument open.
        try (DataSet resultDataSetTmp = resultDataSet) {
            // 关联分摊组维度的数值集合
            Set<String> groupDimNums = allocationRule.getRelatedGroupDimNums();
            // The summed column is "_index_" followed by the index number, e.g. index number
            // "IDX01" gives "_index_IDX01"; the cached result is read through a column of that
            // name.
            String groupMeasureNum = "_index_" + allocationRule.getShareIndex().getString("number");
            // 通过算法DataSet构造分摊对象以及分摊率的关系
            // receiverList:[{维度编码 : 维度基础资料Id/分摊率值}]，factorValue为map中存放的分摊率字段
            receiverList = buildReceiverDataAndRate(resultDataSetTmp, groupMeasureNum, groupDimNums, recvDimNums, allocationRule);
        }
        logger.info("[FI-PA] ShareIndexReceiverProcessor createReceiverList success!");
        return receiverList;
    }

    /**
     * 通过算法DataSet构造分摊对象以及分摊率的关系
     * 在指标分摊中，维度字段为 分摊组的维度+接收规则里的分摊对象的维度（即分摊接收的维度）
     *
     * @param resultDataSet    指标计算结果的算法DataSet，由调用方关闭
     * @param groupMeasureNum  缓存中的指标计算结果存放的字段
     * @param groupDimNums     关联分摊组选中的维度集合
     * @param recvDimNums      接收规则中的维度集合
     * @param allocationRule   分摊规则
     * @return 通过算法DataSet构造分摊对象以及分摊率的关系
     */
    private List<Map<String, String>> buildReceiverDataAndRate(DataSet resultDataSet, String groupMeasureNum,
                                                              Set<String> groupDimNums, Set<String> recvDimNums, AllocationRule allocationRule) {
        List<Map<String, Object>> originReceiverDatas;

        // receiverList:[{维度编码 : 维度基础资料Id/分摊率值}]，factorValue为map中存放的分摊率字段
        originReceiverDatas = new ArrayList<>(16);
        // A set is used so a dimension that is both a group dimension and a receiver dimension is
        // grouped on only once; its iteration order is not fixed.
        Set<String> recvGroupDimNums = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(groupDimNums)) {
            recvGroupDimNums.addAll(groupDimNums);
        }
        //因子的合计维度=分摊组的维度+接收规则的维度
        recvGroupDimNums.addAll(recvDimNums);
        // 按合计维度汇总指标值
        DataSet detailResultDataSet = resultDataSet.groupBy(recvGroupDimNums.toArray(new String[0])).sum(groupMeasureNum).finish();
        try (DataSet detailResultDataSetTmp = detailResultDataSet) {
            while (detailResultDataSetTmp.hasNext()){
                Row row = detailResultDataSetTmp.next();
                BigDecimal oneMeasure = row.getBigDecimal(groupMeasureNum);
                Map<String, Object> map = new HashMap<>(16);
                // The summed index is stored under factorValue, the same rate-input key the factor
                // processor uses; dimension values are stored as text, so a null value becomes
                // "null".
                map.put("factorValue", oneMeasure);
                for (String fieldName : recvGroupDimNums) {
                    map.put(fieldName, String.valueOf(row.get(fieldName)));
                }
                originReceiverDatas.add(map);
            }
        }
        // The rate builder gets the plain group dimensions for grouping and the combined set as
        // receiver dimensions, matching how ShareFactorReceiverProcessor passes
        // relatedGroupDimNums and recvDimNums.
        ShareRateExecutor shareRateExecutor = new ShareRateExecutor(allocationRule, groupDimNums, recvGroupDimNums);
        return shareRateExecutor.buildRate(originReceiverDatas);
    }


    /**
     * 1>根据指标分摊的 指标，分摊对象，对应的维度，组织维度以及使用组织组装好需要的cache，
     * 2>创建好算法DataSet,并且根据分摊对象的接收限制筛选对应的数据
     *
     * @param allocationRule 分摊规则
     * @param execConfig               分摊器的接入参数
     * @return receiverDataSet
     */
    private DataSet getModelResultDataSet(AllocationRule allocationRule, LogConfigDTO execConfig) {

        DataSet receiverDataSet = getFasIndexDataSet(allocationRule, execConfig);
        // 分摊对象排除和包含的筛选行 转为筛选用的值
        List<Map<String, Object>> receiverLimitList = parseReceiverLimit(allocationRule.getReceiverLimitEntry());
        // Limits are applied to the service result before grouping, so rows they remove never add
        // to any sum.
        return filterDimValueByReceiverLimit(receiverDataSet, receiverLimitList,
                allocationRule.getLimitType());
    }

    /**
     * 根据指标分摊的 指标，分摊对象，对应的维度，组织维度以及使用组织组装好需要的cache
     *
     * @param allocationRule 分摊规则
     * @param execConfig               分摊器的接入参数
     * @return 根据指标分摊的 指标，分摊对象，对应的维度，组织维度以及使用组织组装好需要的cache
     */
    private DataSet getFasIndexDataSet(AllocationRule allocationRule, LogConfigDTO execConfig) {

        //过滤参数
        Long indexPk = allocationRule.getShareIndex().getLong("id");
        Map<String, Object> comparison = Collections.singletonMap("comparisonType", "00");
        //过滤对象
        Map<Long, Object[]> paramMap = buildMapOfReceiverEntry(allocationRule.getReceiverEntry());
        AnalysisModelDimension modelDimension = new AnalysisModelDimension(allocationRule.getAnalysisModel());
        //增加组织维度
        Long orgPk = modelDimension.getOrgDim().getDimensionDy().getLong("id");
        // An organization listed in the receiver rule wins; otherwise the execution's organizations
        // are used, so the permission check covers whichever set is queried.
        if (!paramMap.containsKey(orgPk) || paramMap.get(orgPk).length == 0) {
            paramMap.put(orgPk, execConfig.getOrgIds().toArray());
        }
        // Organization values may be Long or String depending on where they came from; toString
        // then parseLong brings both to Long, and a non-numeric value throws
        // NumberFormatException.
        List<Long> orgIds = Arrays.stream(paramMap.get(orgPk)).map(t -> Long.parseLong(t.toString())).collect(Collectors.toList());

        // 组织维度权限范围检查
        this.checkOrgIndexPerm(indexPk, orgIds);

        // 增加期间维度
        Long periodPk = modelDimension.getPeriodDim().getDimensionDy().getLong("id");
        // The execution period overwrites any period values the receiver entry supplied, so the
        // index is calculated for this one period.
        paramMap.put(periodPk, new Object[]{execConfig.getPeriod()});

        // 关联分摊组的其它维度，未在参数中的维度以空数组加入
        allocationRule.getRelatedGroupDim().stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).filter(t -> !paramMap.containsKey(t)).forEach(t -> {
            // The filter keeps existing receiver-entry values; only group dimensions not yet
            // present get an empty array, the same value buildMapOfReceiverEntry uses for
            // dimensions without an IN condition.
            Object[] os = paramMap.put(t, new Object[]{});
        });
        Map<String, Object> map;
        try {
            // Calls the index calculation service with the index id, the dimension parameter map
            // and the comparison options; any exception is rethrown as KDBizException carrying the
            // original message.
            map = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFIndexCalculateService", "commitComparisonCalculate", new Object[]{indexPk, paramMap, comparison});
        } catch (Exception e) {
            String message = e.getMessage();
            message = String.format(ResManager.loadKDString("指标计算失败：%s", "ShareIndexReceiverProcessor_0", "fi-pa-business", new Object[0]), message);
            throw new KDBizException(e, new ErrorCode("", message), new Object[]{message});
        }

        // Only a code of "success" is accepted, and the result is then read from the cache named
        // by cacheId; any other code, including a missing one (which String.valueOf turns into
        // "null"), ends in the generic failure message.
        if (StringUtils.equals("success", String.valueOf(map.get("code")))) {
            return Algo.getCacheDataSet(map.get("cacheId").toString()).toDataSet(Algo.create(ALGO), true);
        }
        String message = String.format(ResManager.loadKDString("指标计算失败：%s", "ShareIndexReceiverProcessor_0", "fi-pa-business", new Object[0]), "parse index result failed");
        throw new KDBizException(message);
    }

    /**
     * 判断指标是否有使用组织的权限 没权限直接抛出无权访问该指标
     * @param indexPk 指标主键
     * @param orgIds 分摊维度中取到的组织值
     */
    public void checkOrgIndexPerm(Long indexPk, List<Long> orgIds) throws KDBizException {
        // 指标使用组织权限集合
        for (Long useOrgId : orgIds) {
            // Each organization must have the index in its usable base-data id set; the first
            // organization without it, or whose filter value is not a Set, stops the run, while an
            // empty organization list passes unchecked.
            Object value = BaseDataServiceHelper.getBaseDataIdInFilter("pa_fasindex", useOrgId).getValue();
            if (value instanceof Set) {
                Set<?> dataIds = (Set)value;
                if (dataIds.contains(indexPk)) {
                    continue;
                }
            }
            throw new KDBizException(ResManager.loadKDString("无权访问该指标,请联系管理员。", "ShareIndexReceiverProcessor_1", "macc-faf-business", new Object[0]));
        }
    }

    /**
     * 根据接收的维度以及过滤条件，构造参数Map
     *
     * @param receiverEntry 接受规则
     * @return 根据接收的维度以及过滤条件，构造参数Map
     */
    private Map<Long, Object[]> buildMapOfReceiverEntry(DynamicObjectCollection receiverEntry) {
        // Maps each receiver dimension id to its allowed values for the service; if a dimension
        // appears in two rows, the later row's values replace the earlier ones.
        Map<Long, Object[]> params = new HashMap<>(16);
        for (DynamicObject dy : receiverEntry) {
            String type = dy.getString("receivedimtype");
            DynamicObject dim = dy.getDynamicObject("receivedimension");
            Long dimId = dim.getLong("id");
            String receiveCondition = dy.getString("comboreceive");
            String idStr = dy.getString("receivedimid");
            String valueStr = dy.getString("receivedimvalue");
            String text = dy.getString("receivedimensiontext_tag");
            String baseEntityId = dy.getString("receivematename");
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            if (conditionEnum == FilterConditionEnum.IN) {
                //筛选条件为包含枚举值取到维度值
                String value = ModelUtil.getDimValue(type, text, idStr, valueStr);
                DataType dataType = ModelUtil.getDimDataType(type, baseEntityId);
                // The IN value is split on commas and typed by the dimension's data type, e.g.
                // "1001,1002" becomes [1001L, 1002L] for a Long dimension and ["1001", "1002"]
                // otherwise; a non-numeric part of a Long dimension throws NumberFormatException.
                Object[] valArr = Arrays.stream(StringUtils.split(value, ",")).map(t -> dataType == DataType.LongType ? Long.valueOf(t) : t).toArray();
                params.put(dimId, valArr);
            } else {
                // 其它条件的维度视为都加载（空数组）
                params.put(dimId, new Object[]{});
            }
        }
        return params;
    }

    /**
     * 接收限制过滤构造DataSet
     *
     * @param receiverDataSet 原始缓存数据
     * @param receiverLimitList 接收限制
     * @param limitType 接收限制类型 1 包含，0 排除
     * @return 接收限制过滤构造DataSet
     */
    private DataSet filterDimValueByReceiverLimit(DataSet receiverDataSet, List<Map<String, Object>> receiverLimitList,
                                                  String limitType) {
        // Same rule as the factor processor, applied through DataSet.filter: "1" keeps matching
        // rows, "0" drops them, and no limit rows or any other type returns the DataSet unchanged.
        if (receiverLimitList.isEmpty()) {
            return receiverDataSet;
        }
        if ("1".equals(limitType)) {
            // 包含限制
            return receiverDataSet.filter(includeReceiverLimitFunc(receiverLimitList));
        }
        if ("0".equals(limitType)) {
            // 排除限制
            return receiverDataSet.filter(excludeReceiverLimitFunc(receiverLimitList));
        }
        return receiverDataSet;
    }

}
