/*
 * Stand-in for the host class kd.bos.entity.filter.FilterBuilder: turns the rows of a FilterCondition on an entity
 * into one QFilter (rows joined by their logic, AND before OR, brackets grouping) and a readable text. A QFilter
 * prints its nests left-folded, ((a) AND (b)) OR (c), so adding to a built filter joins the whole of it.
 */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType type;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();
    private final IFilterValueSetter valueSetter;
    private final java.util.Map<String, FilterField> givenFields = new java.util.HashMap<>();

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this(type, condition, new DefaultFilterValueSetter(), false, null);
    }

    /** With a value setter for the rows' values and fields whose full names bind the built conditions. */
    public FilterBuilder(MainEntityType type, FilterCondition condition, IFilterValueSetter valueSetter, boolean forList,
            List<FilterField> filterFields) {
        this.type = type;
        this.condition = condition;
        this.valueSetter = valueSetter == null ? new DefaultFilterValueSetter() : valueSetter;
        if (filterFields != null) {
            for (FilterField f : filterFields) {
                givenFields.put(f.getFieldName(), f);
            }
        }
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean forList) {
        this(type, condition);
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition, IDataModel model) {
        this(type, condition);
    }

    public FilterBuilder(String entityNumber, FilterCondition condition) {
        this(EntityMetadataCache.getDataEntityType(entityNumber), condition);
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Builds the QFilter and text of the condition into the filter object. */
    public void buildFilter(boolean ignoreInvalid) {
        List<Object> tokens = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        SimpleFilterRow last = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            FilterField field = givenFields.containsKey(row.getFieldName()) ? givenFields.get(row.getFieldName())
                    : FilterField.create(type, row.getFieldName());
            if (field == null) {
                if (ignoreInvalid) {
                    continue;
                }
                throw new IllegalArgumentException("No field " + row.getFieldName() + " in " + type.getName());
            }
            filterObject.getAllFilterFields().put(row.getFieldName(), field);
            CompareType cp = FilterMetadata.get().getCompareType(row.getCompareType());
            if (cp == null) {
                cp = field.getCompareType(field.getDefaultCompareTypeId());
            }
            List<Object> values = valueSetter.getFieldValue(row);
            if (cp.isNeedInput() && (values.isEmpty() || values.get(0) == null || values.get(0).toString().trim().isEmpty())) {
                continue;
            }
            if (last != null) {
                boolean or = "1".equals(last.getLogic().trim());
                tokens.add(or ? "OR" : "AND");
                text.append(or ? " OR " : " AND ");
            }
            last = row;
            for (char c : row.getLeftBracket().replace(" ", "").toCharArray()) {
                tokens.add("(");
            }
            tokens.add(condition(field, cp, values));
            for (char c : row.getRightBracket().replace(" ", "").toCharArray()) {
                tokens.add(")");
            }
            text.append(row.getLeftBracket()).append(field.getCaption()).append(' ').append(cp.getName());
            if (cp.isNeedInput()) {
                text.append(' ').append(values.size() == 1 ? String.valueOf(values.get(0)) : values.toString());
            }
            text.append(row.getRightBracket());
        }
        int[] pos = {0};
        filterObject.setQFilter(tokens.isEmpty() ? null : parseOr(tokens, pos));
        filterObject.setFilter(text.toString());
    }

    /** The service that answers user-related filter values: unused here, the stand-in's current user comes from RequestContext. */
    public void setUserService(kd.bos.servicehelper.user.UserService userService) {
    }

    private static QFilter parseOr(List<Object> tokens, int[] pos) {
        QFilter left = parseAnd(tokens, pos);
        while (pos[0] < tokens.size() && "OR".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = left.or(parseAnd(tokens, pos));
        }
        return left;
    }

    private static QFilter parseAnd(List<Object> tokens, int[] pos) {
        QFilter left = parseTerm(tokens, pos);
        while (pos[0] < tokens.size() && "AND".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = left.and(parseTerm(tokens, pos));
        }
        return left;
    }

    private static QFilter parseTerm(List<Object> tokens, int[] pos) {
        Object t = tokens.get(pos[0]++);
        if ("(".equals(t)) {
            QFilter inner = parseOr(tokens, pos);
            if (pos[0] >= tokens.size() || !")".equals(tokens.get(pos[0]))) {
                throw new IllegalArgumentException("左括号与右括号不匹配");
            }
            pos[0]++;
            return inner;
        }
        if (!(t instanceof QFilter)) {
            throw new IllegalArgumentException("左括号与右括号不匹配");
        }
        return (QFilter) t;
    }

    private QFilter condition(FilterField field, CompareType cp, List<Object> raw) {
        String f = field.getFullFieldName();
        if (cp.isFieldCompare()) {
            throw new UnsupportedOperationException("Comparing " + f + " with another field is not supported in a QFilter");
        }
        List<Object> values = new ArrayList<>();
        for (Object v : raw) {
            values.add(convert(field, v));
        }
        Object v0 = values.isEmpty() ? null : values.get(0);
        String op = cp.getOperate();
        switch (cp.getValue()) {
            case "ISNULL": return blank(field).or(QFilter.isNull(f));
            case "NOTISNULL": return QFilter.isNotNull(f).and(wrapNot(field));
            case "LIKE": return new QFilter(f, "like", "%" + raw.get(0) + "%");
            case "NOTLIKE": return new QFilter(f, "not like", "%" + raw.get(0) + "%");
            case "STARTWITH": return new QFilter(f, "like", raw.get(0) + "%");
            case "ENDWITH": return new QFilter(f, "like", "%" + raw.get(0));
            case "IN": return new QFilter(f, "in", values);
            case "NOTIN": return new QFilter(f, "not in", values);
            case "BETWEEN": return new QFilter(f, ">=", v0).and(f, "<=", endOfDay(field, values.get(values.size() - 1)));
            case "CURRENTUSER": return new QFilter(f, "=", RequestContext.get().getCurrUserId());
            case "CURRENTORG": return new QFilter(f, "=", RequestContext.get().getOrgId());
            default:
        }
        boolean reference = field.getFieldProp() instanceof kd.bos.entity.property.BasedataProp;
        if (reference && "=".equals(op) && v0 instanceof Long && (Long) v0 == 0L) {
            // an empty reference: stored as 0 or as no value
            return blank(field).or(QFilter.isNull(f));
        }
        if (cp.getGroupId() == 5) {
            return dateRange(f, cp.getValue(), raw.isEmpty() || raw.get(0) == null ? 0 : Integer.parseInt(raw.get(0).toString().trim()));
        }
        if (field.getFieldType() == 91 && v0 instanceof Date && ("=".equals(op) || "<>".equals(op))) {
            Date next = addDays((Date) v0, 1);
            return "=".equals(op) ? new QFilter(f, ">=", v0).and(f, "<", next) : new QFilter(f, "<", v0).or(f, ">=", next);
        }
        if (field.getFieldType() == 91 && v0 instanceof Date && (">".equals(op) || "<=".equals(op))) {
            return new QFilter(f, ">".equals(op) ? ">=" : "<", addDays((Date) v0, 1));
        }
        return new QFilter(f, op, v0);
    }

    private QFilter blank(FilterField field) {
        int t = field.getFieldType();
        return new QFilter(field.getFullFieldName(), "=", t == 12 ? "" : t == -7 ? Boolean.FALSE : 0L);
    }

    private QFilter wrapNot(FilterField field) {
        int t = field.getFieldType();
        return new QFilter(field.getFullFieldName(), "<>", t == 12 ? "" : 0L);
    }

    private static Object convert(FilterField field, Object v) {
        if (v == null) {
            return null;
        }
        String s = v.toString().trim();
        switch (field.getFieldType()) {
            case -5: case 4: return s.isEmpty() ? 0L : Long.valueOf(s);
            case 3: return new BigDecimal(s);
            case -7: return "1".equals(s) || "true".equalsIgnoreCase(s);
            case 91: case 93: return v instanceof Date ? v : parseDate(s);
            default: return v;
        }
    }

    private static Object endOfDay(FilterField field, Object v) {
        return field.getFieldType() == 91 && v instanceof Date ? new Date(addDays((Date) v, 1).getTime() - 1) : v;
    }

    private static Date parseDate(String s) {
        String[] formats = {"yyyy-M-d H:m:s", "yyyy-M-d"};
        for (String fmt : formats) {
            try {
                return new SimpleDateFormat(fmt).parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("无效的输入值: " + s);
    }

    private static Date addDays(Date d, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static QFilter dateRange(String f, String value, int n) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date today = c.getTime();
        Calendar w = (Calendar) c.clone();
        w.set(Calendar.DAY_OF_WEEK, w.getFirstDayOfWeek());
        Calendar m = (Calendar) c.clone();
        m.set(Calendar.DAY_OF_MONTH, 1);
        Date from;
        Date to;
        switch (value) {
            case "TODAY": from = today; to = addDays(today, 1); break;
            case "YESTERDAY": from = addDays(today, -1); to = today; break;
            case "TOMORROW": from = addDays(today, 1); to = addDays(today, 2); break;
            case "THISWEEK": from = w.getTime(); to = addDays(from, 7); break;
            case "LASTWEEK": from = addDays(w.getTime(), -7); to = w.getTime(); break;
            case "NEXTWEEK": from = addDays(w.getTime(), 7); to = addDays(from, 7); break;
            case "TODAYBEFORE": from = addDays(today, -n); to = today; break;
            case "TODAYAFTER": from = addDays(today, 1); to = addDays(today, n + 1); break;
            default: {
                int shift = "LASTMONTH".equals(value) ? -1 : "NEXTMONTH".equals(value) ? 1 : 0;
                m.add(Calendar.MONTH, shift);
                from = m.getTime();
                m.add(Calendar.MONTH, 1);
                to = m.getTime();
            }
        }
        return new QFilter(f, ">=", from).and(f, "<", to);
    }

    public QFilter getQFilter() {
        return filterObject.getQFilter();
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
