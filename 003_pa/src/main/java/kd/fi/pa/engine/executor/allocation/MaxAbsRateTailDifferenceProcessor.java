/*
 * Makes the receiver with the largest absolute share rate take the rounding difference.
 * sortReceiverList orders receivers by the absolute value of "sharerate", ascending, so
 * getTailDifferenceReceiverIndex can return the last index, or -1 for a null or empty list.
 */
package kd.fi.pa.engine.executor.allocation;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;

/**
 * @description 绝对值最大的记录出现尾差
 *
 */
public class MaxAbsRateTailDifferenceProcessor implements TailDifferenceProcessor {

    private static final long serialVersionUID = -3705543454186429855L;

    @Override
    public int getTailDifferenceReceiverIndex(List<BigDecimal> receiverRates) {
        if (CollectionUtils.isEmpty(receiverRates)) {
            return -1;
        }
        // 接收方按比例绝对值升序排列后，最后一条即为绝对值最大的记录
        int maxRateIndex = receiverRates.size() - 1;
        return maxRateIndex;
    }

    @Override
    public void sortReceiverList(List<Map<String, String>> receiverList) {
        if (receiverList == null) {
            return;
        }
        // 1,根据分摊比例升序排列,比较时比例取绝对值
        receiverList.sort(Comparator.comparing(p -> new BigDecimal(p.get("sharerate")).abs()));
    }
}
