/*
 * Chooses the last receiver to take the allocation rounding difference. A null or empty rate list
 * returns -1, and a list of four rates returns index 3.
 */
package kd.fi.pa.engine.executor.allocation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.util.CollectionUtils;

/**
 * @description 最后一条出现尾差
 *
 */
public class LastLineTailDifferenceProcessor implements TailDifferenceProcessor {

    private static final long serialVersionUID = -9060010636490636939L;

    @Override
    public int getTailDifferenceReceiverIndex(List<BigDecimal> receiverRates) {
        if (CollectionUtils.isEmpty(receiverRates)) {
            return -1;
        }
        return receiverRates.size() - 1;
    }

}
