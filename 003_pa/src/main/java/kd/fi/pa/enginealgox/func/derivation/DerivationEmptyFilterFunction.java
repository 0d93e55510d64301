package kd.fi.pa.enginealgox.func.derivation;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.fi.pa.enginealgox.func.allocation.AllocationEmptyFilterFunction;

/**
 * Keeps only summary rows that carry a value: at least one ordinary measure that is neither null
 * nor zero (the same test as the allocation sender filter). Rows whose measures are all empty
 * produce no derived detail.
 */
public class DerivationEmptyFilterFunction extends AllocationEmptyFilterFunction {

    private static final long serialVersionUID = -6384196851417291470L;

    public DerivationEmptyFilterFunction(RowMeta rowMeta, List<String> ordMeasureNumberList) {
        // The ordinary measures take the place of the allocated ones. Unknown measure names are
        // ignored in the same way.
        super(rowMeta, ordMeasureNumberList);
    }
}
