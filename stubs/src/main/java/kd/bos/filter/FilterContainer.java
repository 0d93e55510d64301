/* Stand-in for the host class kd.bos.filter.FilterContainer: the filter panel of a list (its cached values). */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private FilterContainerFilterValues cachedFilterValues;

    public void setCachedFilterValues(FilterContainerFilterValues values) {
        this.cachedFilterValues = values;
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }
}
