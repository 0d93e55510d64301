/* Stand-in for the host class kd.bos.db.SqlBuilder: SQL text pieces with their parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(text);
        if (values != null) {
            for (Object v : values) {
                params.add(v);
            }
        }
        return this;
    }

    /** Appends "column IN (?,?...)" for the values. */
    public SqlBuilder appendIn(String column, Object[] values) {
        StringBuilder in = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        append(values.length == 0 ? "1=0" : in.append(')').toString(), values.length == 0 ? new Object[0] : values);
        return this;
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values.toArray());
    }

    public String toSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return toSql();
    }
}
