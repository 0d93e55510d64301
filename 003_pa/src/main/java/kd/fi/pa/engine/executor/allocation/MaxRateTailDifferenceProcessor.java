/*
 * Makes the receiver with the largest signed share rate take the rounding difference.
 * sortReceiverList orders receivers by "sharerate" ascending, so getTailDifferenceReceiverIndex
 * returns the last index, or -1 for a null or empty list.
 */
package kd.fi.pa.engine.executor.allocation;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;

/**
 * @description 分摊比例最大的记录出现尾差
 *
 */
public class MaxRateTailDifferenceProcessor implements TailDifferenceProcessor {

    private static final long serialVersionUID = -7199604974963080974L;

    @Override
    public int getTailDifferenceReceiverIndex(List<BigDecimal> receiverRates) {
        if (CollectionUtils.isEmpty(receiverRates)) {
            return -1;
        }
        // 接收方按比例升序排列后，最后一条即为比例最大的记录
        int maxRateIndex = receiverRates.size() - 1;
        return maxRateIndex;
    }

    @Override
    public void sortReceiverList(List<Map<String, String>> receiverList) {
        if (receiverList == null) {
            return;
        }
        // 1,根据分摊比例升序排列
        receiverList.sort(Comparator.comparing(p -> new BigDecimal(p.get("sharerate"))));
    }
}
