/* Stand-in for the host class kd.bos.filter.FilterContainer: the filter panel of a list (its cached values); its lookups go to listeners as a filter grid's do. */
package kd.bos.filter;

import kd.bos.form.control.FilterGrid;

public class FilterContainer extends FilterGrid {

    private FilterContainerFilterValues cachedFilterValues;

    public void setCachedFilterValues(FilterContainerFilterValues values) {
        this.cachedFilterValues = values;
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }
}
