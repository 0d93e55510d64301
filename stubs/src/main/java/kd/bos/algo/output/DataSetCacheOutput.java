/* Stand-in for the host class kd.bos.algo.output.DataSetCacheOutput: an AlgoX output that keeps the
 * rows in the stand-in's data set cache under getId(), readable through Algo.getCacheDataSet. */
package kd.bos.algo.output;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.host.AlgoSupport;

public class DataSetCacheOutput implements Output {
    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final CacheHint cacheHint;

    public DataSetCacheOutput(RowMeta rowMeta, CacheHint cacheHint) {
        this.rowMeta = rowMeta;
        this.cacheHint = cacheHint;
    }

    public String getId() {
        return id;
    }

    /** Keeps the rows laid out by this output's meta (fields matched by name, missing ones null). */
    @Override
    public void write(RowMeta sourceMeta, List<Object[]> rows) {
        List<Object[]> cached = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            Object[] laidOut = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < laidOut.length; i++) {
                int index = sourceMeta.getFieldIndex(rowMeta.getField(i).getName(), false);
                laidOut[i] = index < 0 ? null : values[index];
            }
            cached.add(laidOut);
        }
        AlgoSupport.putCached(id, rowMeta, cached, cacheHint.getTimeoutMillis());
    }
}
