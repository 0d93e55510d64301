package kd.fi.pa.algox;

import kd.bos.algo.RowMeta;

/**
 * {@link XDbOutput} for a table split by sharding fields. All shards live in the one database here, so
 * the rows are written in one batch like {@link XDbOutput}'s; the sharding and group fields, the
 * exclusion flag and the table number take no part in the writing.
 */
public class XDbGroupOutput extends XDbOutput {

    private static final long serialVersionUID = -2795409785385013512L;

    public XDbGroupOutput(String dbRouteKey, String sql, RowMeta rowMeta, String[] shardingFields, String[] groupFields) {
        // This defaults to set columns that include the group fields, with no table number.
        this(dbRouteKey, sql, rowMeta, shardingFields, groupFields, false, null);
    }

    /**
     * @param excludeGroupFields the statement's set columns leave out the group fields (updates)
     * @param tableNumber        the sharded table the statement writes
     */
    public XDbGroupOutput(String dbRouteKey, String sql, RowMeta rowMeta, String[] shardingFields, String[] groupFields,
                          boolean excludeGroupFields, String tableNumber) {
        // Only the route, statement and row meta reach the parent, and every other argument is
        // accepted and dropped.
        super(dbRouteKey, sql, rowMeta);
    }
}
