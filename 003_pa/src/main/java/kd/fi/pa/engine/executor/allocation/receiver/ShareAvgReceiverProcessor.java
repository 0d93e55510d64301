/*
 * Builds receivers that share equally. It takes every combination of the receiver dimensions'
 * configured values, filters the combinations by the rule's receiver limits, and gives each
 * survivor the rate 100 divided by the number of survivors. The steps run in a fixed order,
 * product then limit then rate, so the rate counts only the receivers that pass the limits. No
 * model data is read.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public class ShareAvgReceiverProcessor extends AbstractShareReceiverProcessor {

    private static final Log logger = LogFactory.getLog(ShareAvgReceiverProcessor.class);

    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {
        List<Map<String, String>> receiverList = createReceiverList(allocationRule);
        logger.info("[FI-PA] ShareAvgReceiverProcessor createReceiverList success!");
        return receiverList;
    }

    /**
     * 平均生成接收方
     * @param allocationRule 分配规则
     * @return  接收方列表
     */
    private List<Map<String, String>> createReceiverList(AllocationRule allocationRule) {
        // 接收方维度
        List<String> receiverDimNumList = this.parseReceiverDimNums(allocationRule.getReceiverEntry());
        // 接收方维度值 (result = {"dim1":[{ object } ]})
        Map<String, List<Object>> receiverDimMap = this.parseReceiver(allocationRule.getReceiverEntry());
        // 接收方限制类型
        String limitType = allocationRule.getLimitType();
        // 接收方限制
        List<Map<String, Object>> receiverLimitList =
            this.parseReceiverLimit(allocationRule.getReceiverLimitEntry());
        // 根据接收方生成笛卡尔积
        List<Map<String, Object>> receiverList =
            this.processReceiverDimCartesianProduct(receiverDimNumList, receiverDimMap);
        // 根据接收方限制进行过滤
        List<Map<String, Object>> filterReceiverList =
            this.processReceiverLimit(limitType, receiverLimitList, receiverList);
        // 计算比率
        return this.processReceiverRate(filterReceiverList);
    }

    /**
     * 根据接收方生成笛卡尔积
     */
    private List<Map<String, Object>> processReceiverDimCartesianProduct(List<String> receiverDimNumList,
        Map<String, List<Object>> receiverDimMap) {
        // parseReceiver returns an empty map rather than null, so this only guards direct callers.
        if (receiverDimMap == null) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> receiverList = new ArrayList<>(16);
        // 生成笛卡尔积
        for (String dimNumber : receiverDimNumList) {
            List<Object> dimValueList = receiverDimMap.get(dimNumber);
            // One dimension with no values empties the whole product, so no receiver is produced.
            if (dimValueList.isEmpty()) {
                return new ArrayList<>(0);
            }
            // The first dimension seeds one map per value. Each later dimension multiplies the
            // list. For example, dim1 [a,b] and dim2 [x,y,z] give 6 maps.
            if (receiverList.isEmpty()) {
                for (Object dimValue : dimValueList) {
                    Map<String, Object> dimMap = new HashMap<>(16);
                    dimMap.put(dimNumber, dimValue);
                    receiverList.add(dimMap);
                }
            } else {
                List<Map<String, Object>> newReceiverList = new ArrayList<>(16);
                for (Map<String, Object> dimMap : receiverList) {
                    for (Object dimValue : dimValueList) {
                        // Copies the partial combination, so each new value gets its own map
                        // instead of overwriting a shared one.
                        Map<String, Object> newDimMap = new HashMap<>(dimMap);
                        newDimMap.put(dimNumber, dimValue);
                        newReceiverList.add(newDimMap);
                    }
                }
                receiverList = newReceiverList;
            }
        }
        return receiverList;
    }

    /**
     * 根据接收方限制进行过滤
     */
    private List<Map<String, Object>> processReceiverLimit(String limitType,
        List<Map<String, Object>> receiverLimitList, List<Map<String, Object>> receiverList) {
        // parseReceiverLimit never returns null, so an empty limit list reaches the branches
        // below. With "1" every receiver is then dropped, and with "0" every receiver is kept.
        if (receiverLimitList == null) {
            return receiverList;
        }
        // 根据接收方限制进行过滤
        List<Map<String, Object>> resultList = new ArrayList<>();
        if ("1".equals(limitType)) {
            for (Map<String, Object> receiverMap : receiverList) {
                if (this.includeReceiverLimit(receiverLimitList, receiverMap)) {
                    resultList.add(receiverMap);
                }
            }
        } else if ("0".equals(limitType)) {
            for (Map<String, Object> receiverMap : receiverList) {
                if (this.excludeReceiverLimit(receiverLimitList, receiverMap)) {
                    resultList.add(receiverMap);
                }
            }
        } else {
            // No limit type, or any other value, leaves the receivers unfiltered.
            return receiverList;
        }
        return resultList;
    }

    /**
     * 根据接收方列表计算比率
     */
    private List<Map<String, String>> processReceiverRate(List<Map<String, Object>> receiverList) {
        if (receiverList == null || receiverList.isEmpty()) {
            return new ArrayList<>(0);
        }
        // An empty list returns early above, so totalCount is never zero here.
        BigDecimal totalCount = new BigDecimal(receiverList.size());
        // sharerate = 100/count
        BigDecimal avgRate = new BigDecimal(100).divide(totalCount, 8, RoundingMode.HALF_UP);
        for (Map<String, Object> receiverMap : receiverList) {
            // Writes into the filtered receiver maps in place, adding the rate beside the
            // dimension values.
            receiverMap.put("sharerate", avgRate);
        }
        // result = [{"dim1":"xx","sharerate":"xx"},{}]
        List<Map<String, String>> resultList = new ArrayList<>(16);
        for (Map<String, Object> receiverMap : receiverList) {
            Map<String, String> resultMap = new HashMap<>(16);
            for (Map.Entry<String, Object> receiverEntry : receiverMap.entrySet()) {
                // Every value, including the BigDecimal rate, is converted with String.valueOf to
                // match the String-only return type.
                resultMap.put(receiverEntry.getKey(), String.valueOf(receiverEntry.getValue()));
            }
            resultList.add(resultMap);
        }
        return resultList;
    }
}
