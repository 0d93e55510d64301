/* Stand-in for the host class kd.bos.entity.filter.ControlFilters: what a user chose in a list's filter panel, by field. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** The values chosen for a field, or null when it has none. */
    public List<Object> getFilter(String fieldName) {
        ControlFilter f = filters.get(fieldName);
        return f == null ? null : f.getValue();
    }

    public void setFilter(String fieldName, Object... values) {
        List<Object> list = new ArrayList<>(java.util.Arrays.asList(values));
        filters.put(fieldName, new ControlFilter(fieldName, CompareTypeEnum.EQUAL.getId(), list));
    }

    public void addFilter(ControlFilter filter) {
        filters.put(filter.getFieldName(), filter);
    }
}
