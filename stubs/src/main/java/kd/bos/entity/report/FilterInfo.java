/* Stand-in for the host class kd.bos.entity.report.FilterInfo: the values of a report's filter fields (the report form's head). */
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final java.util.Map<String, kd.bos.orm.query.QFilter> commFilter = new java.util.LinkedHashMap<>();

    /** Conditions of the report's common filter panel, by field (beyond the fixed filter fields). */
    public java.util.Map<String, kd.bos.orm.query.QFilter> getCommFilter() {
        return commFilter;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        FilterItemInfo old = getFilterItem(propName);
        if (old != null) {
            old.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value));
        }
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    /** A number, or a reference's id. */
    public long getLong(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }
}
