/* Stand-in for the host interface kd.bos.algo.Input: a source of rows for Algo and AlgoX data sets. */
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {

    RowMeta getRowMeta();

    /** Reads the source now; each call reads it again. */
    DataSet read();
}
