/* Stand-in for the host class kd.bos.filter.FilterContainer: the filter panel of a list (values cached on it are not kept: no caller reads them); its lookups go to listeners as a filter grid's do. */
package kd.bos.filter;

import kd.bos.form.control.FilterGrid;

public class FilterContainer extends FilterGrid {

    public void setCachedFilterValues(FilterContainerFilterValues values) {
    }
}
