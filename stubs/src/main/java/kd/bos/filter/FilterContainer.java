/* Stand-in for the host class kd.bos.filter.FilterContainer: the filter panel of a list. */
package kd.bos.filter;

public class FilterContainer extends kd.bos.form.control.Control {
}
