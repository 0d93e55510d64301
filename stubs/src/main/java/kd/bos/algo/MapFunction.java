/* Stand-in for the host class kd.bos.algo.MapFunction: turns each row of a data set into one row of the
 * result layout. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    /** The values of the result row, laid out by getResultRowMeta. */
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
