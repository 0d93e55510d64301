/* Stand-in for the host class kd.bos.orm.query.WithDistinctable: asks a query or count for distinct values. */
package kd.bos.orm.query;

public class WithDistinctable {

    private static final WithDistinctable DISTINCT = new WithDistinctable();

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
