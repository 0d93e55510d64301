/* Stand-in for the host class kd.bos.form.events.FilterContainerInitArgs: the columns of a list's filter panel as it opens. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** A common column by field name, else a scheme column, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : commonFilterColumns) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        for (FilterColumn c : schemeFilterColumns) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }

    /** The event itself (the platform's init event carries the same columns). */
    public FilterContainerInitArgs getFilterContainerInitEvent() {
        return this;
    }
}
