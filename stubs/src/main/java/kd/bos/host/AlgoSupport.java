/* Stand-in host: the machinery behind the in-memory calculation layer (kd.bos.algo, kd.bos.algox).
 * Builds data sets from rows, keeps the data set cache, converts values between column
 * types, and evaluates string expressions as SQL on the one H2 database: the rows are handed to H2 as a
 * VALUES table whose columns are the data set's fields, so "a > 1 and b = 'x'" or "x + y as z" work. */
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.util.Tuple2;

public final class AlgoSupport {

    private static final int BATCH = 200;
    private static final String INDEX = "\"__i\"";
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    private AlgoSupport() {
    }

    public static DataSet fromRows(RowMeta meta, List<Object[]> rows) {
        return Algo.create(AlgoSupport.class.getName()).createDataSet(rows.iterator(), meta);
    }

    /** Puts the rows of the data set into the data set cache for the default time; returns the cache id. */
    public static String cache(DataSet dataSet) {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(((AbstractRow) row).values());
        }
        String id = UUID.randomUUID().toString();
        putCached(id, dataSet.getRowMeta(), rows, CacheHint.getDefault().getTimeoutMillis());
        return id;
    }

    public static void putCached(String id, RowMeta meta, List<Object[]> rows, long timeoutMillis) {
        CACHE.put(id, new Object[] {meta, new ArrayList<>(rows), System.currentTimeMillis() + timeoutMillis});
    }

    /** The cached meta and rows, or null when the id is unknown or expired. */
    @SuppressWarnings("unchecked")
    public static Tuple2<RowMeta, List<Object[]>> getCached(String id) {
        Object[] entry = CACHE.get(id);
        if (entry == null || (Long) entry[2] < System.currentTimeMillis()) {
            CACHE.remove(id);
            return null;
        }
        return new Tuple2<>((RowMeta) entry[0], (List<Object[]>) entry[1]);
    }

    /** The rows for which the SQL condition over the fields is true. */
    public static List<Object[]> filter(RowMeta meta, List<Object[]> rows, String condition) {
        List<Object[]> result = new ArrayList<>();
        evaluate(meta, rows, INDEX, condition, (rs, batch) -> {
            while (rs.next()) {
                result.add(batch.get(rs.getInt(1)));
            }
        });
        return result;
    }

    /**
     * Evaluates a SQL select list ("a, b as c, x + y as z") for each row. A result column named like a
     * source field keeps that field's name and type; the others take their label and JDBC type.
     */
    public static Tuple2<RowMeta, List<Object[]>> select(RowMeta meta, List<Object[]> rows, String selectList) {
        List<Field> fields = new ArrayList<>();
        List<Object[]> result = new ArrayList<>();
        evaluate(meta, rows, INDEX + ", " + selectList, null, (rs, batch) -> {
            ResultSetMetaData md = rs.getMetaData();
            if (fields.isEmpty()) {
                for (int i = 2; i <= md.getColumnCount(); i++) {
                    String label = md.getColumnLabel(i);
                    Field source = meta.getField(label, false);
                    fields.add(source != null ? source.copy() : new Field(label.toLowerCase(), DataType.fromSqlType(md.getColumnType(i))));
                }
            }
            while (rs.next()) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = toType(fields.get(i).getDataType(), rs.getObject(i + 2));
                }
                result.add(values);
            }
        });
        return new Tuple2<>(new RowMeta(fields.toArray(new Field[0])), result);
    }

    private interface BatchReader {
        void read(ResultSet rs, List<Object[]> batch) throws SQLException;
    }

    /**
     * Quotes the field names wherever they stand as names outside string literals (not as a function
     * name), so that SQL reads "org.number" as one column rather than table.column, and a field named like
     * a keyword (year, value...) as a column.
     */
    private static String quoteFields(RowMeta meta, String expression) {
        if (expression == null) {
            return null;
        }
        Matcher token = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*")
                .matcher(expression);
        StringBuilder result = new StringBuilder();
        while (token.find()) {
            Field field = Character.isLetter(token.group().charAt(0)) || token.group().charAt(0) == '_'
                    ? meta.getField(token.group(), false) : null;
            boolean function = expression.substring(token.end()).matches("(?s)\\s*\\(.*");
            token.appendReplacement(result, Matcher.quoteReplacement(field == null || function
                    ? token.group() : '"' + field.getName().replace("\"", "\"\"") + '"'));
        }
        return token.appendTail(result).toString();
    }

    /** Runs "select ... from (values ...) where ..." over the rows (each value as its column's type), BATCH rows at a time (once when empty). */
    private static void evaluate(RowMeta meta, List<Object[]> rows, String selectExpressions, String filter, BatchReader reader) {
        String selectList = quoteFields(meta, selectExpressions);
        String condition = quoteFields(meta, filter);
        StringBuilder columns = new StringBuilder(INDEX);
        StringBuilder casts = new StringBuilder("CAST(? AS INTEGER)");
        for (Field field : meta.getFields()) {
            columns.append(", \"").append(field.getName().replace("\"", "\"\"")).append('"');
            casts.append(", CAST(? AS ").append(sqlType(field.getDataType())).append(')');
        }
        for (int start = 0; start == 0 || start < rows.size(); start += BATCH) {
            List<Object[]> batch = rows.subList(start, Math.min(rows.size(), start + BATCH));
            int count = Math.max(1, batch.size());
            StringBuilder sql = new StringBuilder("SELECT ").append(selectList).append(" FROM (VALUES ");
            for (int i = 0; i < count; i++) {
                sql.append(i == 0 ? "(" : ", (").append(casts).append(')');
            }
            sql.append(") AS \"__t\"(").append(columns).append(") WHERE ").append(batch.isEmpty() ? "1=0" : "1=1");
            if (condition != null) {
                sql.append(" AND (").append(condition).append(')');
            }
            try (PreparedStatement ps = Database.connection().prepareStatement(sql.toString())) {
                int p = 1;
                for (int i = 0; i < count; i++) {
                    ps.setObject(p++, i);
                    for (int f = 0; f < meta.getFieldCount(); f++) {
                        ps.setObject(p++, batch.isEmpty() ? null : toJdbc(toType(meta.getDataType(f), batch.get(i)[f])));
                    }
                }
                try (ResultSet rs = ps.executeQuery()) {
                    reader.read(rs, batch);
                }
            } catch (SQLException e) {
                throw new IllegalArgumentException("cannot evaluate \"" + (condition != null ? condition : selectList)
                        + "\" over " + meta + ": " + e.getMessage(), e);
            }
        }
    }

    private static String sqlType(DataType type) {
        switch (type.getSqlType()) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.DECIMAL:
                return "DECFLOAT";
            case Types.DATE:
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.BOOLEAN:
                return "BOOLEAN";
            default:
                return "VARCHAR";
        }
    }

    /** The value as JDBC takes it (java.util.Date becomes a Timestamp). */
    public static Object toJdbc(Object value) {
        return value instanceof Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)
                ? new Timestamp(((Date) value).getTime()) : value;
    }

    /** The value converted to the Java class of the column type. */
    public static Object toType(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        switch (type.getSqlType()) {
            case Types.BIGINT:
                return toLong(value);
            case Types.INTEGER:
                return toInteger(value);
            case Types.DECIMAL:
                return toBigDecimal(value);
            case Types.VARCHAR:
                return toStr(value);
            case Types.DATE:
            case Types.TIMESTAMP:
                return toDate(value);
            case Types.BOOLEAN:
                return toBoolean(value);
            default:
                return value;
        }
    }

    public static String toStr(Object value) {
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public static Long toLong(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text).longValue();
    }

    public static Integer toInteger(Object value) {
        Long number = toLong(value);
        return number == null ? null : number.intValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Boolean toBoolean(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        if (value instanceof java.time.OffsetDateTime) {
            return Timestamp.from(((java.time.OffsetDateTime) value).toInstant());
        }
        String text = value.toString().trim();
        return text.length() <= 10 ? java.sql.Date.valueOf(text) : Timestamp.valueOf(text);
    }

    /** Orders values as SQL does, nulls first; numbers by value, anything else by its natural order or text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * A key of the values at the indexes (all values when indexes is null) that compares equal for equal
     * values of different Java classes, e.g. 5, 5L and 5.0 as decimals.
     */
    public static List<Object> key(Object[] values, int[] indexes) {
        int size = indexes == null ? values.length : indexes.length;
        List<Object> key = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Object value = values[indexes == null ? i : indexes[i]];
            if (value instanceof Number) {
                value = toBigDecimal(value).stripTrailingZeros();
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            key.add(value);
        }
        return key;
    }
}
