/* Stand-in for the host class kd.bos.algo.FilterFunction: keeps the rows for which test is true. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
