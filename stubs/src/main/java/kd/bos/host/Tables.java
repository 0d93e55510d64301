/* Stand-in host: creates the tables of an entity type (head, entries, sub-entries, multi-basedata links) in the H2 database. */
package kd.bos.host;

import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Creates the H2 tables for an entity type: a table named by the type's alias, keyed by its
 * primary key (VARCHAR for a varchar key, else BIGINT), with a parent-id column for entries and
 * sub-entries; then it adds one column per stored field or basedata reference, a link table per
 * multi-basedata field, and recurses into entry types.
 */
final class Tables {

    private Tables() {
    }

    static void ensure(DynamicObjectType type) {
        String pk = type.getPrimaryKey().getAlias();
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (").append(pk)
                .append(type.getPrimaryKey() instanceof VarcharProp ? " VARCHAR(255)" : " BIGINT").append(" PRIMARY KEY");
        if (type instanceof SubEntryType) {
            ddl.append(", fentryid BIGINT");
        } else if (type instanceof EntryType) {
            ddl.append(", fid BIGINT");
        }
        ddl.append(')');
        exec(ddl.toString());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey() || !stored(p)) {
                continue;
            }
            if (p instanceof FieldProp) {
                addColumn(type.getAlias(), p.getAlias(), ((FieldProp) p).getColumnType());
            } else if (p instanceof BasedataProp) {
                addColumn(type.getAlias(), p.getAlias(), textKeyed(((BasedataProp) p).getBaseEntityId()) ? "VARCHAR(255)" : "BIGINT");
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectType link = ((MulBasedataProp) p).getItemType();
                exec("CREATE TABLE IF NOT EXISTS " + link.getAlias() + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)");
            } else if (p instanceof EntryProp) {
                ensure(((EntryProp) p).getItemType());
            }
        }
    }

    private static boolean textKeyed(String entity) {
        com.alibaba.fastjson.JSONObject def = entity == null ? null : Meta.def(entity);
        return def != null && "text".equals(def.getString("pk"));
    }

    /** Whether a field has a column: run-time fields a plug-in adds without a column name (or ignored by the database) have none. */
    static boolean stored(IDataEntityProperty p) {
        return !p.isDbIgnore() && (!(p instanceof FieldProp || p instanceof BasedataProp) || p.getAlias() != null && !p.getAlias().isEmpty());
    }

    private static void addColumn(String table, String column, String dbType) {
        exec("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + dbType);
    }

    private static void exec(String sql) {
        try (Statement st = Database.connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }
}
