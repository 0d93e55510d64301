package kd.fi.pa.engine.executor.allocation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * 尾差处理：各接收方的分摊额分别四舍五入后，合计与应分摊总额之差（尾差）由一个接收方承担。
 * 实现类决定接收方的排序和承担尾差的接收方。
 */
public interface TailDifferenceProcessor extends Serializable {

    /**
     * Index of the receiver that takes the tail difference, or -1 when there is none.
     */
    int getTailDifferenceReceiverIndex(List<BigDecimal> receiverRates);

    /**
     * Orders the receivers (maps holding "sharerate") so that getTailDifferenceReceiverIndex can
     * pick by position. By default the configured order is kept.
     */
    default void sortReceiverList(List<Map<String, String>> receiverList) {
        // the configured order is the order that counts
    }

    /**
     * The tail difference of one measure: the amount due to all receivers together
     * (totalAmount * sum of rates / 100, at the scale of the rounded receiver amounts) minus the
     * sum of their rounded amounts. E.g. 100.00 split 3 ways at 33.3333% gives 33.33 each and a
     * tail difference of 0.01.
     *
     * @param receiverRates   share rates in percent, one per receiver
     * @param receiverAmounts rounded amounts already given to the receivers, in the same order
     * @param totalAmount     amount being allocated
     */
    default BigDecimal calculateTailDifference(List<BigDecimal> receiverRates, List<BigDecimal> receiverAmounts,
                                               BigDecimal totalAmount) {
        // No total or no receivers: there is nothing to settle, so the tail difference is zero.
        if (totalAmount == null || receiverAmounts == null || receiverAmounts.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal rateSum = BigDecimal.ZERO;
        // Rates summing below 100 leave part of the total unallocated; only the due part is
        // compared.
        for (BigDecimal rate : receiverRates) {
            rateSum = rateSum.add(rate);
        }
        BigDecimal allocatedSum = BigDecimal.ZERO;
        // Starts at 0 and takes the largest receiver scale, so the due amount is rounded like the
        // amounts (33.33 gives scale 2).
        int scale = 0;
        for (BigDecimal amount : receiverAmounts) {
            allocatedSum = allocatedSum.add(amount);
            scale = Math.max(scale, amount.scale());
        }
        // Multiply before dividing to keep precision: 100.00 * 99.9999 / 100 = 99.99999 rounds
        // HALF_UP to 100.00, minus 99.99 gives 0.01.
        BigDecimal dueAmount = totalAmount.multiply(rateSum).divide(new BigDecimal(100), scale, RoundingMode.HALF_UP);
        return dueAmount.subtract(allocatedSum);
    }
}
