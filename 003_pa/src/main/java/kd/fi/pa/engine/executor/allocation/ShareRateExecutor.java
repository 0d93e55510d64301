/*
 * Turns rows that hold dimension values and a BigDecimal "factorValue" into receiver rows, each
 * with a percentage "sharerate" and the receiver dimension values as strings. With no group
 * dimensions, rates are computed over all rows. Otherwise, rows are bucketed by their group
 * dimension values and each bucket is computed on its own, so each bucket's rates add up to about
 * 100. The rule's zero and negative factor settings decide how all-zero and negative factors are
 * handled. The input rows and lists are changed in place: factors are rewritten or removed, and
 * rows may be dropped.
 */
package kd.fi.pa.engine.executor.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.common.enums.NegativeShareFactorTypeEnum;
import kd.fi.pa.common.enums.ZeroShareFactorTypeEnum;
import kd.fi.pa.engine.model.AllocationRule;

/**
 * 计算分摊比例
 */
public class ShareRateExecutor {
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    private String[] groupDimNums;
    private String[] recvDimNums;
    private NegativeShareFactorTypeEnum negativeShareFactorType;
    private ZeroShareFactorTypeEnum zeroShareFactorType;

    /**
     * allocationRule must not be null. Null dimension collections become empty arrays, so noGroup
     * and the loops need no null checks.
     */
    public ShareRateExecutor(AllocationRule allocationRule,
                             Collection<String> groupDimNums, Collection<String> recvDimNums) {
        this.negativeShareFactorType = allocationRule.getNegativeShareFactorType();
        this.zeroShareFactorType = allocationRule.getZeroShareFactorType();
        this.groupDimNums = convertNullToEmpty(groupDimNums);
        this.recvDimNums = convertNullToEmpty(recvDimNums);
    }

    /**
     * A null or empty input returns a new empty list. With groups, the order between groups
     * follows HashMap iteration, and within a group it follows input order minus any dropped rows.
     */
    public List<Map<String, String>> buildRate(List<Map<String, Object>> dimFactorValues) {
        if (CollectionUtils.isEmpty(dimFactorValues)) {
            return new ArrayList<>(0);
        }
        List<Map<String, String>> receiverList = new ArrayList<>(16);

        if (noGroup()) {
            buildFinalRate(dimFactorValues, receiverList);
        } else {
            buildGroupRate(dimFactorValues, receiverList);
        }
        return receiverList;
    }

    /**
     * 根据分摊因子计算分摊比例
     *
     * @param dimFactorValues 分摊维度因子
     * @param receiverList    分摊方
     */
    private void buildFinalRate(List<Map<String, Object>> dimFactorValues, List<Map<String, String>> receiverList) {
        // 1,分摊因子为0处理
        processAllZeroShareFactorValue(dimFactorValues);
        // 2，分摊因子为负数处理
        BigDecimal total = processNegativeShareFactorValue(dimFactorValues);
        // When every row was dropped or the factors sum to zero, this group adds no receivers,
        // which also avoids dividing by zero. For example, factors 5 and -5 under a negative type
        // other than ABSOLUTE or NOT_PARTICIPATING sum to 0.
        if (dimFactorValues.isEmpty() || total.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        List<Map<String, String>> subReceiverList = new ArrayList<>(16);
        for (Map<String, Object> data : dimFactorValues) {
            Map<String, String> result = new HashMap<>(16);
            // The factor is taken out of the input row, and only the dimension values go into the
            // new result map.
            BigDecimal factorValue = (BigDecimal) data.remove("factorValue");
            // The rate is the factor times 100 divided by the total, rounded to 8 decimals with
            // HALF_UP. For example, factors 1, 1, 1 give 33.33333333 each, which sums to
            // 99.99999999 and leaves the difference for a tail-difference processor.
            BigDecimal rate = factorValue.multiply(ONE_HUNDRED).divide(total, 8, RoundingMode.HALF_UP);
            result.put("sharerate", rate.toString());
            for (String field : recvDimNums) {
                // A missing receiver dimension becomes the string "null" through String.valueOf.
                result.put(field, String.valueOf(data.get(field)));
            }
            subReceiverList.add(result);
        }
        receiverList.addAll(subReceiverList);
    }

    /**
     * 根据分摊因子计算分摊比例，分组计算
     *
     * @param dimFactorValues
     * @param receiverList
     */
    private void buildGroupRate(List<Map<String, Object>> dimFactorValues, List<Map<String, String>> receiverList) {
        // Rows with the same group dimension values share a key, so each list here is rated on its
        // own with its own total.
        Map<String, List<Map<String, Object>>> classifyMap = new HashMap<>(16);
        for (Map<String, Object> data : dimFactorValues) {
            String rowKey = buildKey(data);
            List<Map<String, Object>> classifyList = classifyMap.computeIfAbsent(rowKey, k -> new ArrayList<>(16));
            classifyList.add(data);
        }
        for (List<Map<String, Object>> valueList : classifyMap.values()) {
            buildFinalRate(valueList, receiverList);
        }
    }

    /**
     * 如果所有分摊因子都是0时候的处理
     *
     * @param dimFactorValues
     */
    private void processAllZeroShareFactorValue(List<Map<String, Object>> dimFactorValues) {
        // The scan stops at the first non-zero factor, so a null factor throws here only if it
        // comes before that. A null after it is caught in processNegativeShareFactorValue.
        boolean allZero = true;
        for (Map<String, Object> row : dimFactorValues) {
            BigDecimal factorValue = (BigDecimal) row.get("factorValue");
            if (factorValue == null) {
                throw new KDBizException("share factor value is null");
            }
            if (factorValue.compareTo(BigDecimal.ZERO) != 0) {
                allZero = false;
                break;
            }
        }
        if (allZero) {
            // AVERAGE sets every factor to 1, so 4 all-zero rows get 25 each. NOT_PARTICIPATING
            // empties the list. Any other type leaves the zeros, which the negative pass then
            // removes, so nothing is produced.
            if (ZeroShareFactorTypeEnum.AVERAGE == zeroShareFactorType) {
                BigDecimal one = new BigDecimal(1);
                for (Map<String, Object> row : dimFactorValues) {
                    row.put("factorValue", one);
                }
            } else if (ZeroShareFactorTypeEnum.NOT_PARTICIPATING == zeroShareFactorType) {
                dimFactorValues.clear();
            }
        }
    }

    /**
     * 在计算分摊比例时候，对负数分摊因子处理
     *
     * @param dimFactorValues
     * @return 分摊因子总和
     */
    private BigDecimal processNegativeShareFactorValue(List<Map<String, Object>> dimFactorValues) {
        // The loop walks backward so remove(i) does not shift rows not yet visited. Zero factors
        // are always dropped, and ABSOLUTE flips the sign. For example, 6 and -2 give a total of 8
        // and rates of 75 and 25. Under the default branch the negative value is kept instead,
        // giving a total of 4 and rates of 150 and -50.
        BigDecimal total = BigDecimal.ZERO;
        for (int i = dimFactorValues.size() - 1; i >= 0; i--) {
            Map<String, Object> row = dimFactorValues.get(i);
            BigDecimal factorValue = (BigDecimal) row.get("factorValue");
            if (factorValue == null) {
                throw new KDBizException("share factor value is null");
            }
            if (factorValue.compareTo(BigDecimal.ZERO) == 0) {
                // 分摊因子为0时不参与分摊
                dimFactorValues.remove(i);
            } else if (factorValue.compareTo(BigDecimal.ZERO) < 0) {
                switch (negativeShareFactorType) {
                    case ABSOLUTE:
                        factorValue = factorValue.abs();
                        break;
                    case NOT_PARTICIPATING:
                        // A dropped negative row is skipped before it reaches the total or its row
                        // is rewritten.
                        dimFactorValues.remove(i);
                        continue;
                    default:
                        break;
                }
            }
            total = total.add(factorValue);
            row.put("factorValue", factorValue);
        }
        return total;
    }

    /**
     * Each group value is followed by a comma, and null prints as "null". For example, values A
     * and null give the key "A,null,".
     */
    private String buildKey(Map<String, Object> data) {
        StringBuilder sb = new StringBuilder();
        for (String groupDim : groupDimNums) {
            sb.append(data.get(groupDim)).append(',');
        }
        return sb.toString();
    }

    private boolean noGroup() {
        return groupDimNums.length == 0;
    }

    private String[] convertNullToEmpty(Collection<String> collection) {
        if (collection == null) {
            return new String[0];
        }
        return collection.toArray(new String[0]);
    }
}
