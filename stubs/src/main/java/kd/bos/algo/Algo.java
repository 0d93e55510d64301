/* Stand-in for the host class kd.bos.algo.Algo: creates in-memory data sets and reads cached ones. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.util.Tuple2;
import kd.bos.host.AlgoSupport;

public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /** A data set of the given rows; each row holds its values in RowMeta order. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new DataSet(rowMeta, list);
    }

    /** The rows of all inputs, one after the other, laid out by the first input's meta. */
    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> list = new ArrayList<>();
        for (Input input : inputs) {
            for (Row row : input.read()) {
                list.add(((AbstractRow) row).values());
            }
        }
        return new DataSet(inputs[0].getRowMeta(), list);
    }

    /** The cached data set with this id, or null when there is none or it has expired. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        Tuple2<RowMeta, List<Object[]>> cached = AlgoSupport.getCached(cacheId);
        return cached == null ? null : new CachedDataSet(cached.t1, cached.t2);
    }

    @Override
    public String toString() {
        return name;
    }
}
