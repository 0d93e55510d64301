/* Stand-in for the host class kd.bos.algox.FlatMapFunction: turns each row into any number of rows of the
 * result layout, emitted through the collector. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
