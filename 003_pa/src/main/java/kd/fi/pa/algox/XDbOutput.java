package kd.fi.pa.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * AlgoX output that runs one parameterised SQL statement (insert or update) per row on a DB route. The
 * parameters are the row's values in the order of the given row meta, matched by field name.
 */
public class XDbOutput implements Output {

    private static final long serialVersionUID = 4513270617243365581L;

    private final String dbRouteKey;
    private final String sql;
    private final RowMeta rowMeta;

    public XDbOutput(String dbRouteKey, String sql, RowMeta rowMeta) {
        this.dbRouteKey = dbRouteKey;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    @Override
    public void write(RowMeta sourceRowMeta, List<Object[]> rows) {
        execute(toParams(sourceRowMeta, rows));
    }

    /**
     * Lays each row out by this output's row meta, fields matched by name; a field the source does not
     * name takes the source value at the same position.
     */
    protected List<Object[]> toParams(RowMeta sourceRowMeta, List<Object[]> rows) {
        String[] fieldNames = rowMeta.getFieldNames();
        int[] sourceIndexes = new int[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            int index = sourceRowMeta.getFieldIndex(fieldNames[i], false);
            sourceIndexes[i] = index >= 0 || i >= sourceRowMeta.getFieldCount() ? index : i;
        }
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] param = new Object[sourceIndexes.length];
            for (int i = 0; i < sourceIndexes.length; i++) {
                param[i] = sourceIndexes[i] >= 0 ? row[sourceIndexes[i]] : null;
            }
            params.add(param);
        }
        return params;
    }

    protected void execute(List<Object[]> params) {
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of(dbRouteKey), sql, params);
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
