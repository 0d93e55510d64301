/*
 * Builds the allocation receivers and their rates from the values stored on a share factor.
 * buildReceivers loads the factor and picks its value rows. For a period-type factor with no rows
 * of its own, those are the audited per-period factor document for the execution period. Each
 * value is keyed by its comma-joined dimension ids. A key is kept only when every part passes the
 * per-dimension filter built from the receiver entry and, if present, the include or exclude
 * receiver limits. Kept rows, each a map of dimension to value plus factorValue, go to
 * ShareRateExecutor for the rates. For period-type factors a helper "period_my" dimension is put
 * first in the dimension order, filtered to the current period and stripped from the output.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.executor.allocation.ShareRateExecutor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * @Description 分摊因子类型的分摊对象处理器
 */
public class ShareFactorReceiverProcessor extends AbstractShareReceiverProcessor {

    private static final Log logger = LogFactory.getLog(ShareAccountReceiverProcessor.class);

    /**
     * 多维度分摊 获取分摊对象，包括分摊对象的维度取值以及分摊对象的分摊率
     *
     * @param allocationRule 分摊规则
     * @param execConfig     分摊配置参数
     * @return 分摊对象分摊率
     */
    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // 数据源：分摊因子
        DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle(allocationRule.getShareFactor().getPkValue(), "pa_sharefactor");
        // 分摊因子类型
        String shareFactorType = shareFactor.getString("factortype");

        // 分摊对象维度数据行列表
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        // 取出分摊对象维度编码列表，用于取因子值时按照顺序拼接key
        List<String> recvDimNums = parseReceiverDimNums(receiverEntry);
        // The stored key of a period-type factor starts with the period id, so "period_my" must
        // sit at index 0 for the split key parts to line up with the dimension names; e.g. key
        // "2001,11,12" maps to period_my=2001 and then the two receiver dimensions in order.
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            // 如果是期间分摊因子，需要在首位添加period_my，存的是期间id
            recvDimNums.add(0, "period_my");
        }

        // 基于分摊对象筛选条件构建筛选function
        Map<String, Function<String, Boolean>> filterFunction = buildShareFactorFilterFunction(receiverEntry, execConfig.getPeriod(), shareFactorType);
        // 解析分摊因子的因子值数据
        // key:维度值使用",", 按照recvDimNums顺序拼接
        Map<String, Object> shareFactorValueMap = parseShareFactorValue(shareFactor,execConfig.getPeriod(),shareFactorType);

        // 根据receiverEntry，筛选出符合分摊条件的因子值
        List<Map<String, Object>> factorValueList = buildShareFactorValueList(recvDimNums, filterFunction,
                shareFactorType, shareFactorValueMap, allocationRule);
        // No factor value passed the filters, so an empty list is returned and no
        // ShareRateExecutor is built.
        if (factorValueList.isEmpty()) {
            return new ArrayList<>(0);
        }
        // 构建分摊接收对象和分摊率之间的关系
        ShareRateExecutor shareRateExecutor = new ShareRateExecutor(allocationRule, allocationRule.getRelatedGroupDimNums(), recvDimNums);
        List<Map<String, String>> receiverList = shareRateExecutor.buildRate(factorValueList);
        // 期间类型的分摊因子，移除每个map中辅助用的period_my
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            // period_my only served to match factor keys against the current period; it is taken
            // out of each receiver map so callers see just the rule's own receiver dimensions.
            receiverList.forEach(receiverMap -> {
                String s = receiverMap.remove("period_my");
            });
        }
        logger.info("[FI-PA] ShareFactorReceiverProcessor createReceiverList success!");
        return receiverList;
    }

    /**
     * 获取分摊因子分录数据行
     * @param shareFactor 分摊因子单据数据包
     * @param periodPks 当前期间
     * @param shareFactorType 分摊因子类型
     * @return 符合条件的分摊因子分录数据行
     */
    private DynamicObjectCollection getShareFactorEntry(DynamicObject shareFactor, Long periodPks, String shareFactorType){
        // 如果是期间类型的分摊因子，其分录行为一个期间的值，需要再次加载行中期间的因子值
        // 数据源：分摊因子
        DynamicObjectCollection shareFactorEntry = shareFactor.getDynamicObjectCollection("share_factor_entry");
        // The per-period lookup runs only when the factor is period-type and its own
        // share_factor_entry is null or empty; a period-type factor that still has rows there uses
        // them directly.
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType) && (shareFactorEntry == null || shareFactorEntry.isEmpty())){
            // 期间分摊因子新增的值行
            DynamicObjectCollection periodShareFactorEntry = shareFactor.getDynamicObjectCollection("shareperiodentry");
            // 当前分摊因子的number
            String shareFactorNum = shareFactor.getString("number");
            // The period name is read only for the error messages below; if no bd_period row has
            // this id, the original null or empty entry is returned and parseShareFactorValue
            // yields an empty map.
            DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "name", new QFilter[]{new QFilter("id", "=", periodPks)});
            if (periodDyn == null) {
                return shareFactorEntry;
            }
            // 当前期间
            String periodName = periodDyn.getString("name");
            DynamicObject first = null;
            // Takes the first shareperiodentry row whose period id equals the execution period;
            // rows for other periods are skipped, and a matching row whose status is not "C"
            // aborts the run rather than moving on to a later row.
            for (DynamicObject row : periodShareFactorEntry) {
                DynamicObject periodOfSharePeriodEntry = row.getDynamicObject("shareperiodperiod");
                // 当前期间和分录行的期间做比较
                if (periodPks.compareTo((Long) periodOfSharePeriodEntry.getPkValue())!= 0) {
                    continue;
                }
                if (!"C".equals(row.getString("shareperiodstatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("分摊因子：%1$s的%2$s的期间因子值不是已审核状态，请审核完成后再重新执行。", "ShareFactorReceiverProcessor_0", "fi-pa-business", new Object[0]), shareFactorNum, periodName));
                }

                first = row;
                break;
            }

            // Reached when no shareperiodentry row carries the execution period, including when
            // that collection is empty.
            if (first == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("请维护分摊因子：%1$s的%2$s的期间因子值。", "ShareFactorReceiverProcessor_1", "fi-pa-business", new Object[0]), shareFactorNum, periodName));
            }

            // The matched row only points to a separate pa_sharefactor_period document; that
            // document's share_factor_entry holds the actual values for this period and replaces
            // the factor's own rows.
            long periodShareFactorpk = first.getLong("shareperiodid");
            DynamicObject periodShareFactor = BusinessDataServiceHelper.loadSingle(periodShareFactorpk, "pa_sharefactor_period");
            shareFactorEntry = periodShareFactor.getDynamicObjectCollection("share_factor_entry");
            return shareFactorEntry;
        }
        return shareFactorEntry;
    }

    /**
     * 解析分摊因子的因子值
     *
     * @param shareFactor 分摊因子单据数据包
     * @param periodPks 当前期间
     * @param shareFactorType 分摊因子类型(用于分摊因子类型为期间时，根据shareperiodentry获取分摊因子值集合
     * @return 分摊因子的因子值 key为分摊维度的ids拼接字符串，用","分割，按照dimNums顺序， value为因子值
     */
    private Map<String, Object> parseShareFactorValue(DynamicObject shareFactor, Long periodPks, String shareFactorType) {
        // 如果factortype是期间，就用shareperiodentry中根据当前期间取出来的share_factor_entry作为shareFactorEntry
        // 其他类型就是分摊因子的share_factor_entry
        DynamicObjectCollection shareFactorEntry = getShareFactorEntry(shareFactor, periodPks, shareFactorType);
        if (shareFactorEntry != null && !shareFactorEntry.isEmpty()) {
            // Capacity is twice the row count to avoid rehashing, and the LinkedHashMap keeps
            // insertion order so buildShareFactorValueList visits keys in row order.
            Map<String, Object> shareFactorMap = new LinkedHashMap(shareFactorEntry.size() * 2);
            // 解析分摊因子各维度数据取值 作为因子值的key
            for (DynamicObject dy : shareFactorEntry) {
                BigDecimal factorValue = dy.getBigDecimal("value");
                // value_pks_tag is the comma-joined dimension id key, e.g. "11,12"; rows with the
                // same tag collapse into one entry and the last row's value wins.
                shareFactorMap.put(dy.getString("value_pks_tag"), factorValue);
            }
            return shareFactorMap;
        }
        // No value rows gives an empty map, which makes buildReceivers return an empty receiver
        // list.
        return new HashMap(0);
    }

    /**
     * 解析接收限制规则，并在如果因子值维度为期间分摊因子，则将receiverLimit中的period的key改为period_my
     */
    private List<Map<String, Object>> parseReceiverLimit(DynamicObjectCollection receiverLimitEntry, String shareFactorType) {
        // Delegates to the base-class parser; for period factors the "period" limit key is renamed
        // so limit maps use the same key that filterShareFactorValueByReceiverCondition writes
        // into dimValueMap.
        List<Map<String, Object>> receiverLimitList = this.parseReceiverLimit(receiverLimitEntry);
        // 修改期间的维度key为因子值含义的期间维度
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            for (Map<String, Object> receiverLimit :receiverLimitList) {
                if (receiverLimit.containsKey("period")) {
                    Object sharePeriod = receiverLimit.remove("period");
                    receiverLimit.put("period_my", sharePeriod);
                }
            }
        }
        return  receiverLimitList;
    }

    /**
     * 构建因子取值Function
     *
     * @param receiverEntry  接收条件规则
     * @param currentPeriodId  当前期间id
     * @param shareFactorType  分摊因子类型
     */
    private Map<String, Function<String, Boolean>> buildShareFactorFilterFunction(DynamicObjectCollection receiverEntry, Long currentPeriodId, String shareFactorType) {
        // key值为因子值的key的各维度名称
        Map<String, Function<String, Boolean>> filterFunction = new HashMap<>(16);
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            // 如果是期间类型的因子值，期间取值需和当前执行的执行器期间一致
            filterFunction.put("period_my", periodValue-> {
                // Compares as text: with current period id 2001 only the key part "2001" passes,
                // and a null current period becomes the string "null".
                return String.valueOf(currentPeriodId).equals(periodValue);
            });
        }
        // Only IN, ALL and IS_NOTNULL register a function here; a dimension with any other
        // condition gets no entry from this loop.
        for (DynamicObject dynamicObject : receiverEntry) {
            // 分摊对象的维度
            String dimName = dynamicObject.getDynamicObject("receivedimension").getString("number");
            // 筛选条件
            String receiveCondition = dynamicObject.getString("comboreceive");
            // 条件
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            switch (conditionEnum) {
                case IN:
                    // 需要取值的维度，筛选条件为包含枚举值取到维度值
                    String type = dynamicObject.getString("receivedimtype");
                    String idStr = dynamicObject.getString("receivedimid");
                    String valueStr = dynamicObject.getString("receivedimvalue");
                    String text = dynamicObject.getString("receivedimensiontext_tag");
                    // A leading and a trailing comma are added to both the allowed list and the
                    // candidate so that matching is on whole ids: with allowed ",12,3," the id "2"
                    // becomes ",2," and does not match, while "3" becomes ",3," and does.
                    String value = ',' + ModelUtil.getDimValue(type, text, idStr, valueStr) + ',';
                    // The lambda captures this iteration's value, so each dimension keeps its own
                    // allowed-id list.
                    filterFunction.put(dimName, idOrStr -> {
                        String re = ',' + idOrStr + ',';
                        return value.contains(re);
                    });
                    break;
                case ALL:
                    // 需要取值的维度，筛选条件为全部的，都生效 因此都是true
                    filterFunction.put(dimName, idOrStr -> true);
                    break;
                case IS_NOTNULL:
                    // 不为空：字符串主键判断非空，数值主键判断非0
                    String baseEntityId = dynamicObject.getString("receivematename");
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                    // String-keyed dimensions pass any non-empty part; numeric ones pass unless
                    // the part parses to 0, e.g. "0" fails and "57" passes, while a non-numeric
                    // part throws NumberFormatException.
                    filterFunction.put(dimName, idOrStr -> isString ? StringUtils.isNotEmpty(idOrStr) : idOrStr!=null && Long.parseLong(idOrStr) != 0);
                    break;
                default:
                    break;
            }
        }
        return filterFunction;
    }

    /**
     * 筛选符合receiverEntry分录行设置的接收规则的对因子值
     * @param recvDimNums 分摊模型的分摊对象的维度指标列表
     * @param filterFunction 筛选分摊因子值的function，符合receiverEntry的设置
     * @param shareFactorType 分摊因子类型
     * @param shareFactorValueMap 全量的因子值列表
     * @param allocationRule 分摊规则
     * @return 符合receiverEntry分录行设置的接收规则funcion的因子值列表
     */
    private List<Map<String, Object>> buildShareFactorValueList(List<String> recvDimNums, Map<String, Function<String, Boolean>> filterFunction, String shareFactorType, Map<String, Object> shareFactorValueMap, AllocationRule allocationRule) {
        //满足receiverEntry中分摊维度取值条件的因子数据
        List<Map<String, Object>> factorValueList = new ArrayList<>(16);
        // 分摊对象排除和包含的筛选行 转为筛选用的值
        List<Map<String, Object>> receiverLimitList = this.parseReceiverLimit(allocationRule.getReceiverLimitEntry(), shareFactorType);
        // 过滤符合条件的因子数据到factorValueList
        for (Map.Entry<String, Object> keyValueEntry : shareFactorValueMap.entrySet()) {
            String dimValues = keyValueEntry.getKey();
            // dimValueMap below is filled by the receiver-condition check as a side effect, and
            // the same map is what the limit check reads and what is emitted, so the two checks
            // must run in this order.
            Object factorValue = keyValueEntry.getValue();
            // 分摊对象的维度值：维度编码 -> 维度值
            Map<String, Object> dimValueMap = new HashMap<>(16);
            // 根据receiverEntry的设置，过滤因子值
            if (!filterShareFactorValueByReceiverCondition(dimValues, recvDimNums, filterFunction, dimValueMap)) {
                continue;
            }
            // 若存在接收限制的话，再过滤一次
            if (!filterDimValueByReceiverLimit(receiverLimitList, dimValueMap, allocationRule.getLimitType())) {
                continue;
            }
            // factorValue is added only after both checks, so the limit check sees dimension keys
            // alone; each kept map holds one entry per key part plus factorValue.
            dimValueMap.put("factorValue", factorValue);
            factorValueList.add(dimValueMap);
        }
        return factorValueList;
    }

    /**
     * Splits the key and checks each part with the filter of the dimension at the same position in
     * recvDimNums, stopping at the first failure; each position needs a dimension name with a
     * registered filter. Example: dims [dept, product], key "11,12": dept's filter gets "11",
     * product's gets "12"; if both pass, dimValueMap becomes {dept=11, product=12}.
     */
    private boolean filterShareFactorValueByReceiverCondition(String dimValues, List<String> recvDimNums, Map<String, Function<String, Boolean>> filterFunction, Map<String, Object> dimValueMap) {
        // 分摊维度关键字 按照recvDimNums顺序拼接
        String[] dimPKValues = dimValues.split(",");
        for (int index = 0; index < dimPKValues.length; index++) {
            String dimValueStr = dimPKValues[index];
            String fieldName = recvDimNums.get(index);
            boolean fieldMatch = filterFunction.get(fieldName).apply(dimValueStr);
            if (!fieldMatch){
                // A rejected key may leave earlier parts in dimValueMap; the caller discards the
                // map on false, so those partial entries are never used.
                return false;
            }
            dimValueMap.put(fieldName, dimValueStr);
        }
        return true;
    }

    /**
     * Without limit rows nothing is restricted; "1" keeps a map only via includeReceiverLimit, "0"
     * via excludeReceiverLimit, and any other limit type applies no restriction.
     */
    private boolean filterDimValueByReceiverLimit(List<Map<String, Object>> receiverLimitList, Map<String, Object> dimValueMap, String limitType) {
        if (receiverLimitList.isEmpty()) {
            return true;
        }
        if ("1".equals(limitType)) {
            // 包含限制
            return includeReceiverLimit(receiverLimitList, dimValueMap);
        }
        if ("0".equals(limitType)) {
            // 排除限制
            return excludeReceiverLimit(receiverLimitList, dimValueMap);
        }
        return true;
    }
}
