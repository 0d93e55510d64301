/* Stand-in for the host interface kd.bos.algo.Output: where an AlgoX job writes the rows of a data set
 * when the job session is committed. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.List;

public interface Output extends Serializable {

    /** Writes all rows of the data set the output was attached to; rows are laid out by rowMeta. */
    void write(RowMeta rowMeta, List<Object[]> rows);
}
