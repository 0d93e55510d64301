package kd.fi.pa.enginealgox.func.allocation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * Keeps only sender rows that have something to allocate: at least one allocated measure that is
 * neither null nor zero.
 */
public class AllocationEmptyFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 7905066101862734180L;

    private final int[] measureIndexes;

    /**
     * Measures missing from the row meta are ignored.
     */
    public AllocationEmptyFilterFunction(RowMeta rowMeta, List<String> allocationMeasureNumberList) {
        // getFieldIndex with false gives a negative index for an unknown name. Such measures are
        // dropped here. If none remain, every row is filtered out.
        this.measureIndexes = allocationMeasureNumberList.stream()
                .mapToInt(measureNumber -> rowMeta.getFieldIndex(measureNumber, false))
                .filter(index -> index >= 0).toArray();
    }

    @Override
    public boolean test(RowX rowX) {
        for (int index : measureIndexes) {
            Object value = rowX.get(index);
            // BigDecimal is tested by signum, so 0.00 counts as zero. Other numbers are compared
            // as doubles. Null and non-numbers count as empty.
            if (value instanceof BigDecimal ? ((BigDecimal) value).signum() != 0
                    : value instanceof Number && ((Number) value).doubleValue() != 0D) {
                return true;
            }
        }
        return false;
    }
}
