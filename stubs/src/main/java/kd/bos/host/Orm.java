/*
 * Stand-in host: the ORM. Turns entity queries (select lists with dotted paths and aliases, QFilters, order by)
 * into SQL on the H2 database, builds DynamicObjects with their entries and references, and saves and deletes
 * them. Naming (HOST.md): entity X in t_X (fid), entry E in t_X_E (fentryid, fid, fseq), sub-entry S in
 * t_X_E_S (fdetailid, fentryid, fseq), multi-basedata field F in t_<owner>_F (fpkid, fid, fbasedataid).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Orm {

    private Orm() {
    }

    // ---------------------------------------------------------------- SQL building

    /** The FROM clause of a query on one entity, growing LEFT JOINs as dotted paths need them. */
    static final class From {
        final MainEntityType main;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        int next = 1;

        From(MainEntityType main) {
            this.main = main;
        }

        String sql() {
            return main.getAlias() + " t0" + joins;
        }

        private String join(String key, String table, String on) {
            return aliases.computeIfAbsent(key, k -> {
                String a = "t" + next++;
                joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(on.replace("$", a));
                return a;
            });
        }

        /** The SQL column of a property path such as "entryentity.dimension.number". */
        String column(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType type = main;
            String alias = "t0";
            String key = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = type.getProperty(seg);
                if (p == null && seg.endsWith("_id")) {
                    p = type.getProperty(seg.substring(0, seg.length() - 3));
                    if (p instanceof BasedataProp) {
                        return alias + "." + p.getAlias();
                    }
                    p = null;
                }
                if (p == null && i == 0) {
                    EntityType owner = ownerEntry(main, seg);
                    if (owner != null) {
                        alias = joinEntries(owner);
                        type = owner;
                        key = owner.getName();
                        p = type.getProperty(seg);
                    }
                }
                if (p == null && i == 0 && segs.length > 1 && Meta.exists(seg)) {
                    // another entity, joined by a QFilter.join condition in the WHERE clause
                    type = Meta.type(seg);
                    alias = join("@" + seg, type.getAlias(), "1=1");
                    key = "@" + seg;
                    continue;
                }
                if (p == null) {
                    throw new IllegalArgumentException("No property " + seg + " in " + type.getName() + " (path " + path + ")");
                }
                key = key + "." + seg;
                if (p instanceof EntryProp) {
                    DynamicObjectType item = ((EntryProp) p).getItemType();
                    alias = joinEntries((EntityType) item);
                    type = item;
                    if (last) {
                        return alias + "." + item.getPrimaryKey().getAlias();
                    }
                } else if (p instanceof BasedataProp) {
                    if (last || "id".equals(segs[i + 1]) && i + 1 == segs.length - 1) {
                        return alias + "." + p.getAlias();
                    }
                    MainEntityType ref = Meta.type(((BasedataProp) p).getBaseEntityId());
                    alias = join(key, ref.getAlias(), "$.fid = " + alias + "." + p.getAlias());
                    type = ref;
                } else if (p instanceof MulBasedataProp) {
                    DynamicObjectType link = ((MulBasedataProp) p).getItemType();
                    String owner = alias + "." + type.getPrimaryKey().getAlias();
                    alias = join(key, link.getAlias(), "$.fid = " + owner);
                    if (last || i + 1 == segs.length - 1 && ("id".equals(segs[i + 1]) || "fbasedataid".equals(segs[i + 1]))) {
                        return alias + ".fbasedataid";
                    }
                    MainEntityType ref = Meta.type(((MulBasedataProp) p).getBaseEntityId());
                    alias = join(key + ".fbasedataid", ref.getAlias(), "$.fid = " + alias + ".fbasedataid");
                    type = ref;
                } else {
                    return alias + "." + p.getAlias();
                }
            }
            return alias + "." + type.getPrimaryKey().getAlias();
        }

        private String joinEntries(EntityType entry) {
            if (entry.getParent() == main || entry.getParent() == null) {
                return join(entry.getName(), entry.getAlias(), "$.fid = t0.fid");
            }
            String parent = joinEntries((EntityType) entry.getParent());
            return join(entry.getName(), entry.getAlias(), "$.fentryid = " + parent + ".fentryid");
        }
    }

    /** The entry (or sub-entry) of main that holds a field of this name, if the head does not. */
    private static EntityType ownerEntry(MainEntityType main, String field) {
        for (EntityType t : main.getAllEntities().values()) {
            if (t != main && t.getProperty(field) != null) {
                return t;
            }
        }
        return null;
    }

    static String where(From from, QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sql.append(sql.length() == 0 ? " WHERE (" : " AND (").append(f.toSql(from::column, params)).append(')');
                }
            }
        }
        return sql.toString();
    }

    static String orderBy(From from, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" ORDER BY ");
        String[] items = orderBy.split(",");
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+");
            sql.append(i == 0 ? "" : ", ").append(from.column(parts[0]));
            if (parts.length > 1) {
                sql.append(' ').append(parts[1]);
            }
        }
        return sql.toString();
    }

    // ---------------------------------------------------------------- queries

    /** Flat rows: one property per select item, named by its alias or its path as written. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        String sql = select(entity, selectFields, filters, orderBy, top, names, params);
        return rows(sql, params, names);
    }

    /** The same query as rows of an in-memory DataSet whose fields are the select items' names. */
    public static kd.bos.algo.DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        String sql = select(entity, selectFields, filters, orderBy, top, names, params);
        return dataSet(sql, params, names);
    }

    /** Runs a SELECT into an in-memory DataSet; fields are the given names (or the column labels). */
    public static kd.bos.algo.DataSet dataSet(String sql, List<?> params, List<String> names) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            kd.bos.algo.Field[] fields = new kd.bos.algo.Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                String name = names != null ? names.get(i) : md.getColumnLabel(i + 1).toLowerCase();
                fields[i] = new kd.bos.algo.Field(name, kd.bos.algo.DataType.fromSqlType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = AlgoSupport.toType(fields[i].getDataType(), value(rs.getObject(i + 1)));
                }
                rows.add(values);
            }
            return AlgoSupport.fromRows(new kd.bos.algo.RowMeta(fields), rows);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static String select(String entity, String selectFields, QFilter[] filters, String orderBy, int top,
                                 List<String> names, List<Object> params) {
        MainEntityType main = Meta.type(entity);
        From from = new From(main);
        StringBuilder select = new StringBuilder();
        String fields = selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields;
        for (String item : splitSelect(fields)) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+|\\s+");
            String path = parts[0].trim();
            String name = parts.length > 1 ? parts[parts.length - 1].trim() : path;
            if ("*".equals(path)) {
                continue;
            }
            // an aggregate of a property, e.g. "sum(amount) as total"
            java.util.regex.Matcher agg = java.util.regex.Pattern.compile("(?i)(sum|count|max|min|avg)\\((.+)\\)").matcher(path);
            select.append(select.length() == 0 ? "" : ", ").append(agg.matches() ? agg.group(1) + "(" + from.column(agg.group(2).trim()) + ")" : from.column(path));
            names.add(name);
        }
        String where = where(from, filters, params);
        return "SELECT " + select + " FROM " + from.sql() + where + orderBy(from, orderBy) + (top > 0 ? " LIMIT " + top : "");
    }

    private static List<String> splitSelect(String fields) {
        List<String> items = new ArrayList<>();
        for (String s : fields.split(",")) {
            if (!s.trim().isEmpty()) {
                items.add(s.trim());
            }
        }
        return items;
    }

    /** Runs a SELECT and returns flat rows whose properties are the given names (or the column labels). */
    public static DynamicObjectCollection rows(String sql, List<Object> params, List<String> names) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            DynamicObjectType type = new DynamicObjectType("queryresult");
            for (int i = 1; i <= md.getColumnCount(); i++) {
                DynamicSimpleProperty p = new DynamicSimpleProperty();
                p.setName(names != null ? names.get(i - 1) : md.getColumnLabel(i).toLowerCase());
                p.setAlias(md.getColumnLabel(i));
                try {
                    p.setPropertyType(Class.forName(md.getColumnClassName(i)));
                } catch (ClassNotFoundException e) {
                    p.setPropertyType(Object.class);
                }
                type.addProperty(p);
            }
            DynamicObjectCollection result = new DynamicObjectCollection(type, null);
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.set(i - 1, value(rs.getObject(i)));
                }
                result.add(row);
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    // ---------------------------------------------------------------- loading objects

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>(new java.util.LinkedHashSet<>(queryPrimaryKeys(entity, filters, orderBy, top)));
        return load(entity, ids.toArray());
    }

    /** Objects by primary key, in the order of the keys; missing keys are skipped. */
    public static DynamicObject[] load(String entity, Object[] pks) {
        return load(Meta.type(entity), pks);
    }

    /** Objects of this type of a stored entity (e.g. a form's type with the fields its plug-ins added) by primary key. */
    public static DynamicObject[] load(DynamicObjectType type, Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            List<DynamicObject> rows = loadRows(type, type.getPrimaryKey().getAlias(), pk, null);
            if (!rows.isEmpty()) {
                result.add(rows.get(0));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadReference(String entity, Object id) {
        if (id == null || toLong(id) == 0L) {
            return null;
        }
        DynamicObject[] found = load(entity, new Object[]{id});
        return found.length == 0 ? null : found[0];
    }

    private static long toLong(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = String.valueOf(id).trim();
        try {
            return s.isEmpty() ? 0L : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 1L;
        }
    }

    private static List<DynamicObject> loadRows(DynamicObjectType type, String keyColumn, Object key, Object parent) {
        String order = type.getProperty("seq") != null ? " ORDER BY fseq" : "";
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " = ?" + order;
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, Collections.singletonList(key)); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    if ((p instanceof FieldProp || p instanceof BasedataProp) && Tables.stored(p)) {
                        Object v = value(rs.getObject(p.getAlias()));
                        if (p instanceof BasedataProp) {
                            if (v != null && toLong(v) != 0L) {
                                obj.set(p.getName() + "_id", v);
                            }
                        } else if (v != null) {
                            obj.set(p.getName(), v);
                        }
                    }
                }
                obj.setParent(parent);
                result.add(obj);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        for (DynamicObject obj : result) {
            Object pk = obj.getPkValue();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && Tables.stored(p)) {
                    DynamicObjectType item = ((EntryProp) p).getItemType();
                    String parentKey = item instanceof SubEntryType ? "fentryid" : "fid";
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    for (DynamicObject row : loadRows(item, parentKey, pk, obj)) {
                        rows.add(row);
                    }
                } else if (p instanceof MulBasedataProp) {
                    DynamicObjectType item = ((MulBasedataProp) p).getItemType();
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    rows.addAll(loadRows(item, "fid", pk, obj));
                }
            }
            obj.getDataEntityState().setFromDatabase(true);
        }
        return result;
    }

    // ---------------------------------------------------------------- saving and deleting

    /** Inserts or updates the objects with their entries; new objects (id 0) get an id. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Meta.type(obj.getDynamicObjectType().getName());
            saveRow(obj, null, 0);
        }
        return objects;
    }

    private static void saveRow(DynamicObject obj, Object parentKey, int seq) {
        DynamicObjectType type = obj.getDynamicObjectType();
        IDataEntityProperty pkProp = type.getPrimaryKey();
        if (toLong(obj.getPkValue()) == 0L) {
            obj.set(pkProp.getName(), Ids.next());
        }
        Object pk = obj.getPkValue();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(pkProp.getAlias());
        vals.add(pk);
        if (type instanceof SubEntryType) {
            cols.add("fentryid");
            vals.add(parentKey);
        } else if (type instanceof kd.bos.entity.EntryType || type.getParent() != null && !(type instanceof MainEntityType)) {
            cols.add("fid");
            vals.add(parentKey);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == pkProp || !Tables.stored(p)) {
                continue;
            }
            if (p instanceof BasedataProp) {
                cols.add(p.getAlias());
                vals.add(obj.getRefId(p.getName()));
            } else if (p instanceof FieldProp) {
                cols.add(p.getAlias());
                Object v = "seq".equals(p.getName()) && seq > 0 ? seq : obj.get(p.getName());
                vals.add(v instanceof kd.bos.dataentity.entity.LocaleString ? v.toString() : v);
            }
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(type.getAlias()).append(" (").append(String.join(", ", cols))
                .append(") KEY (").append(pkProp.getAlias()).append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        execute(sql.append(')').toString(), vals);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && Tables.stored(p)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                String parentColumn = item instanceof SubEntryType ? "fentryid" : "fid";
                execute("DELETE FROM " + item.getAlias() + " WHERE " + parentColumn + " = ?", Collections.singletonList(pk));
                int n = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (p instanceof MulBasedataProp) {
                        Object target = row.getRefId("fbasedataid");
                        execute("INSERT INTO " + item.getAlias() + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)",
                                java.util.Arrays.asList(Ids.next(), pk, target));
                    } else {
                        saveRow(row, pk, ++n);
                    }
                }
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    /** Deletes the objects with these keys, with their entries; returns how many heads were deleted. */
    public static int delete(String entity, Object[] pks) {
        MainEntityType type = Meta.type(entity);
        int n = 0;
        for (Object pk : pks) {
            n += deleteRows(type, "fid", pk);
        }
        return n;
    }

    private static int deleteRows(DynamicObjectType type, String keyColumn, Object key) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && Tables.stored(p)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                String pkCol = type.getPrimaryKey().getAlias();
                if (p instanceof EntryProp) {
                    for (DynamicObject row : rows("SELECT " + pkCol + " FROM " + type.getAlias() + " WHERE " + keyColumn + " = ?",
                            Collections.singletonList(key), Collections.singletonList("pk"))) {
                        deleteRows(item, item instanceof SubEntryType ? "fentryid" : "fid", row.get("pk"));
                    }
                } else {
                    execute("DELETE FROM " + item.getAlias() + " WHERE fid IN (SELECT " + pkCol + " FROM " + type.getAlias()
                            + " WHERE " + keyColumn + " = ?)", Collections.singletonList(key));
                }
            }
        }
        return execute("DELETE FROM " + type.getAlias() + " WHERE " + keyColumn + " = ?", Collections.singletonList(key));
    }

    // ---------------------------------------------------------------- JDBC

    public static PreparedStatement prepare(String sql, List<?> params) throws SQLException {
        Connection c = Database.connection();
        PreparedStatement ps = c.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                Object v = params.get(i);
                if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                    v = new java.sql.Timestamp(((java.util.Date) v).getTime());
                } else if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof kd.bos.dataentity.entity.LocaleString) {
                    v = v.toString();
                }
                ps.setObject(i + 1, v);
            }
        }
        return ps;
    }

    public static int execute(String sql, List<?> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** A JDBC value as the data layer hands it on (text of CLOBs). */
    public static Object value(Object v) {
        return v instanceof Clob ? clobText((Clob) v) : v;
    }

    public static String clobText(Clob clob) {
        try (Reader r = clob.getCharacterStream()) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = r.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
