/* Stand-in for the host class kd.bos.algo.CachedDataSet: a handle on rows kept in the stand-in's data
 * set cache, read page by page or as a whole. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CachedDataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** At most count rows starting at row start. */
    public Iterator<Row> iterator(int start, int count) {
        int from = Math.min(start, rows.size());
        return new DataSet(rowMeta, rows.subList(from, Math.min(rows.size(), from + count)));
    }

    /** All cached rows as a data set of the given Algo; the cache entry itself stays. */
    public DataSet toDataSet(Algo algo, boolean closeOnFinish) {
        return algo.createDataSet(new ArrayList<>(rows).iterator(), rowMeta);
    }

    /** Releases this handle; the cached rows stay until their timeout. */
    public void close() {
        // the handle holds no resource besides the shared rows
    }
}
