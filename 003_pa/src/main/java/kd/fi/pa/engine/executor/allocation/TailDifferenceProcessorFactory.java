package kd.fi.pa.engine.executor.allocation;

import kd.fi.pa.common.enums.TailDifferenceTypeEnum;

/**
 * Picks the tail difference processor for the allocation rule's tail difference type.
 */
public class TailDifferenceProcessorFactory {

    private TailDifferenceProcessorFactory() {
    }

    /**
     * Null for NOT_PROCESS (and no type): every receiver then keeps its own rounded amount.
     */
    public static TailDifferenceProcessor createProcessor(TailDifferenceTypeEnum tailDifferenceType) {
        // Checked first, because a switch on a null enum throws NullPointerException.
        if (tailDifferenceType == null) {
            return null;
        }
        switch (tailDifferenceType) {
            case MAX_RATE:
                return new MaxRateTailDifferenceProcessor();
            case LAST_LINE:
                return new LastLineTailDifferenceProcessor();
            case MAX_ABS_RATE:
                return new MaxAbsRateTailDifferenceProcessor();
            // NOT_PROCESS and any type not listed here give null; callers must check for null
            // before use.
            case NOT_PROCESS:
            default:
                return null;
        }
    }
}
