/* Stand-in for the host class kd.bos.entity.filter.FilterKeyValueCollections: a named group of filter panel values ("fastfilter", "customfilter"). */
package kd.bos.entity.filter;

import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {

    private final String key;
    private final List<Map<String, List<Object>>> filterValues;

    public FilterKeyValueCollections(String key, List<Map<String, List<Object>>> filterValues) {
        this.key = key;
        this.filterValues = filterValues;
    }

    public String getKey() {
        return key;
    }

    public List<Map<String, List<Object>>> getFilterValues() {
        return filterValues;
    }
}
