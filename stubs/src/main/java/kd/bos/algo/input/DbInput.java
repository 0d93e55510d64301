/* Stand-in for the host class kd.bos.algo.input.DbInput: rows of a SQL query (every DB route is the
 * stand-in's one H2 database). Columns keep the query's labels and take the types of the given RowMeta,
 * position by position. */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.AlgoSupport;

public class DbInput implements Input {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String dbRouteKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;
    private transient RowMeta readMeta;

    public DbInput(String name, String dbRouteKey, String sql, Object[] params, RowMeta rowMeta) {
        this.name = name;
        this.dbRouteKey = dbRouteKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        if (readMeta == null) {
            readMeta = read().getRowMeta();
        }
        return readMeta;
    }

    @Override
    public DataSet read() {
        DataSet queried = DB.queryDataSet(name, DBRoute.of(dbRouteKey), sql, params);
        Field[] fields = queried.getRowMeta().getFields();
        for (int i = 0; i < fields.length && i < rowMeta.getFieldCount(); i++) {
            fields[i] = new Field(fields[i].getName(), rowMeta.getDataType(i));
        }
        RowMeta meta = new RowMeta(fields);
        List<Object[]> rows = new ArrayList<>();
        for (Row row : queried) {
            Object[] values = ((AbstractRow) row).values();
            for (int i = 0; i < values.length; i++) {
                values[i] = AlgoSupport.toType(fields[i].getDataType(), values[i]);
            }
            rows.add(values);
        }
        return Algo.create(name).createDataSet(rows.iterator(), meta);
    }
}
