/*
 * Stand-in for the host class kd.bos.orm.query.QFilter: a condition "property cp value" with nested AND/OR
 * conditions, or a raw expression (QFilter.of). The ORM stand-in (kd.bos.host.Orm) turns it into a
 * parameterised WHERE; toString() prints the SQL-like text that callers splice into their own SQL.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    public static final String AND = "AND";
    public static final String OR = "OR";

    private final String property;
    private final String cp;
    private final Object value;
    private final Object[] params;
    private final boolean expression;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.params = new Object[0];
        this.expression = false;
    }

    private QFilter(String expression, Object[] params) {
        this.property = expression;
        this.cp = "";
        this.value = null;
        this.params = params == null ? new Object[0] : params;
        this.expression = true;
    }

    /** A raw SQL condition with '?' parameters, e.g. QFilter.of("1=1"). */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** Joins another entity: a property of the queried entity equals a property ("entity.field") of the other. */
    public static QFilter join(String property, String otherProperty) {
        return new QFilter(property, "join", otherProperty);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, OR, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = expression ? new QFilter(property, params) : new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(copy, nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public Object getOriginValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.filter.getNests(true));
        }
        return all;
    }

    /**
     * The condition as SQL with '?' placeholders; column maps a property path to its SQL column, and the
     * values are added to params in order.
     */
    public String toSql(Function<String, String> column, List<Object> out) {
        StringBuilder sql = new StringBuilder();
        if (expression) {
            sql.append(expressionSql(property, column));
            for (Object p : params) {
                out.add(sqlValue(p));
            }
        } else if (property == null) {
            sql.append("1=1"); // a condition on no property restricts nothing (a neutral start to chain onto)
        } else {
            String col = column.apply(property);
            switch (cp) {
                case "is null":
                case "is not null":
                    sql.append(col).append(' ').append(cp.toUpperCase());
                    break;
                case "in":
                case "not in": {
                    List<Object> items = items(value);
                    if (items.isEmpty()) {
                        sql.append("in".equals(cp) ? "1=0" : "1=1");
                    } else {
                        sql.append(col).append(' ').append(cp.toUpperCase()).append(" (");
                        for (int i = 0; i < items.size(); i++) {
                            sql.append(i == 0 ? "?" : ",?");
                            out.add(sqlValue(items.get(i)));
                        }
                        sql.append(')');
                    }
                    break;
                }
                case "join":
                    sql.append(col).append(" = ").append(column.apply((String) value));
                    break;
                default:
                    // blank text: the host stores one space where the stand-in stores '', so " " matches both
                    boolean blank = " ".equals(value);
                    sql.append(blank ? "TRIM(" + col + ")" : col).append(' ').append("<>".equals(cp) ? "!=" : cp).append(" ?");
                    out.add(blank ? "" : sqlValue(value));
            }
        }
        for (QFilterNest nest : nests) {
            sql.insert(0, '(').append(") ").append(nest.op).append(" (").append(nest.filter.toSql(column, out)).append(')');
        }
        return sql.toString();
    }

    /** Property paths ("entry.ref.field") in a raw expression become columns; a reference compared with text is compared by its number. */
    private static String expressionSql(String expression, Function<String, String> column) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("'[^']*'|\\b([A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)+)(?=(\\s*(?:!=|<>|=)\\s*')?)").matcher(expression);
        StringBuffer sql = new StringBuffer();
        while (m.find()) {
            String replacement = m.group();
            if (m.group(1) != null) {
                try {
                    replacement = column.apply(m.group(2) != null ? m.group(1) + ".number" : m.group(1));
                } catch (RuntimeException notAPath) {
                    replacement = m.group();
                }
            }
            m.appendReplacement(sql, java.util.regex.Matcher.quoteReplacement(replacement));
        }
        return m.appendTail(sql).toString();
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static Object sqlValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static String literal(Object v) {
        Object s = sqlValue(v);
        if (s instanceof Number || s instanceof Boolean) {
            return s.toString();
        }
        return s == null ? "null" : "'" + s.toString().replace("'", "''") + "'";
    }

    /** The condition as an expression over the property names, as DataSet.filter takes it. */
    public String tryConvertToAlgoExpression() {
        return toString();
    }

    @Override
    public String toString() {
        List<Object> values = new ArrayList<>();
        String sql = toSql(p -> p, values);
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '?' && next < values.size()) {
                text.append(literal(values.get(next++)));
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    /** A nested condition: the operator that joins it to its parent. */
    public static class QFilterNest implements Serializable {

        private final QFilter parent;
        private final String op;
        private final QFilter filter;

        QFilterNest(QFilter parent, String op, QFilter filter) {
            this.parent = parent;
            this.op = op;
            this.filter = filter;
        }

        public QFilter getParent() {
            return parent;
        }

        public boolean isAnd() {
            return AND.equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
