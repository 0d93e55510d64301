/* Stand-in for the host class kd.bos.filter.FilterContainerFilterValues: the value groups a filter panel shows. */
package kd.bos.filter;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {

    private final List<FilterKeyValueCollections> values;

    public FilterContainerFilterValues(FilterKeyValueCollections... values) {
        this.values = Arrays.asList(values);
    }

    public List<FilterKeyValueCollections> getValues() {
        return values;
    }
}
