/*
 * Stand-in for the host class kd.bos.form.events.FilterContainerSearchClickArgs: the values a user searched a list's
 * filter panel with ("customfilter": [{"FieldName": [...], "Value": [...], ...}], ...) and the column clicked.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerSearchClickArgs extends EventObject {

    private final Map<String, Object> filterValues;
    private final Map<String, FilterColumn> columns = new LinkedHashMap<>();
    private Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> filterValues, List<FilterColumn> columns) {
        super(source);
        this.filterValues = filterValues == null ? new LinkedHashMap<>() : filterValues;
        if (columns != null) {
            for (FilterColumn c : columns) {
                this.columns.put(c.getFieldName(), c);
            }
        }
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.get(fieldName);
    }

    /** The common filter the user just changed ({"FieldName": [...], "Value": [...]}), or null. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public void setCurrentCommonFilter(Map<String, List<Object>> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }
}
