package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * Keeps only summary rows that carry a value: at least one ordinary measure that is neither null
 * nor zero. Rows whose measures are all empty produce no derived detail.
 */
public class DerivationEmptyFilterFunction extends FilterFunction {

    private static final long serialVersionUID = -6384196851417291470L;

    private final int[] measureIndexes;

    /**
     * Measures missing from the row meta are ignored.
     */
    public DerivationEmptyFilterFunction(RowMeta rowMeta, List<String> ordMeasureNumberList) {
        this.measureIndexes = ordMeasureNumberList.stream()
                .mapToInt(measureNumber -> rowMeta.getFieldIndex(measureNumber, false))
                .filter(index -> index >= 0).toArray();
    }

    @Override
    public boolean test(RowX rowX) {
        for (int index : measureIndexes) {
            Object value = rowX.get(index);
            if (value instanceof BigDecimal ? ((BigDecimal) value).signum() != 0
                    : value instanceof Number && ((Number) value).doubleValue() != 0D) {
                return true;
            }
        }
        return false;
    }
}
