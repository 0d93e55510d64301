/*
 * Reduces each group of rows to its first row and keeps the given row meta, which removes
 * duplicate rows per group key. Every remaining row of the group is still read from the iterator
 * and dropped.
 */
package kd.fi.pa.conf;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class JoinTableDistinctReduceGroupFunction extends ReduceGroupFunctionWithCollector {
    private static final long serialVersionUID = 5541650104893460984L;
    private final RowMeta rowMeta;

    public JoinTableDistinctReduceGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        // Set after the first row is collected, so only one row per group is emitted.
        boolean collect = false;
        while (iter.hasNext()){
            if(!collect){
                collect = true;
                collector.collect(((AbstractRow) iter.next()).values());
            }
            else {
                // The remaining rows are still advanced past but not collected.
                iter.next();
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
