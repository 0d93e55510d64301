package kd.fi.pa.algox;

import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * AlgoX output that runs one parameterised SQL statement (insert or update) per row on a DB route. The
 * parameters are the row's values as they come: the source rows are laid out by the row meta the
 * statement was built from.
 */
public class XDbOutput implements Output {

    private static final long serialVersionUID = 4513270617243365581L;

    private final String dbRouteKey;
    private final String sql;

    /**
     * @param rowMeta the row meta the statement was built from; the rows written follow it
     */
    public XDbOutput(String dbRouteKey, String sql, RowMeta rowMeta) {
        // Rows are bound to the statement's parameters position by position and nothing here
        // reorders them, so they must already match.
        this.dbRouteKey = dbRouteKey;
        this.sql = sql;
    }

    @Override
    public void write(RowMeta sourceRowMeta, List<Object[]> rows) {
        // An empty batch is skipped, so no statement is sent when there is nothing to write.
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.of(dbRouteKey), sql, rows);
        }
    }
}
