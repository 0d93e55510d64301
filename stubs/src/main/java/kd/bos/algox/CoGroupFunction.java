/* Stand-in for the host class kd.bos.algox.CoGroupFunction: called once per key with the rows of both
 * data sets that have that key (either side may be empty). */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
