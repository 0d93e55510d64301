package kd.fi.pa.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * {@link XDbOutput} for a table split by sharding fields: rows are written in batches, one batch per
 * distinct value of the sharding fields, so each batch reaches a single shard. The group fields (the
 * sharding fields again for updates, none for inserts) are the columns the statement itself matches on;
 * they are already part of the statement, so they take no part in the batching.
 */
public class XDbGroupOutput extends XDbOutput {

    private static final long serialVersionUID = -2795409785385013512L;
    private static final Log logger = LogFactory.getLog(XDbGroupOutput.class);

    private final String[] shardingFields;
    private final String tableNumber;

    public XDbGroupOutput(String dbRouteKey, String sql, RowMeta rowMeta, String[] shardingFields, String[] groupFields) {
        this(dbRouteKey, sql, rowMeta, shardingFields, groupFields, false, null);
    }

    /**
     * @param excludeGroupFields the statement's set columns leave out the group fields (updates)
     * @param tableNumber        the sharded table the statement writes
     */
    public XDbGroupOutput(String dbRouteKey, String sql, RowMeta rowMeta, String[] shardingFields, String[] groupFields,
                          boolean excludeGroupFields, String tableNumber) {
        super(dbRouteKey, sql, rowMeta);
        this.shardingFields = shardingFields;
        this.tableNumber = tableNumber;
    }

    @Override
    public void write(RowMeta sourceRowMeta, List<Object[]> rows) {
        List<Object[]> params = toParams(sourceRowMeta, rows);
        int[] shardIndexes = Arrays.stream(shardingFields).mapToInt(f -> getRowMeta().getFieldIndex(f)).toArray();
        Map<List<Object>, List<Object[]>> shards = new LinkedHashMap<>();
        for (Object[] param : params) {
            List<Object> shardKey = new ArrayList<>(shardIndexes.length);
            for (int index : shardIndexes) {
                shardKey.add(param[index]);
            }
            shards.computeIfAbsent(shardKey, k -> new ArrayList<>()).add(param);
        }
        for (List<Object[]> shard : shards.values()) {
            execute(shard);
        }
        logger.info(String.format("[FI-PA] XDbGroupOutput wrote %d rows of table %s in %d shard batches",
                params.size(), tableNumber, shards.size()));
    }
}
