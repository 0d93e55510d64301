/* Stand-in for the host class kd.bos.form.events.SetFilterEvent: the filters and order of a list query, which plug-ins may change. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;
    private final String fieldName;

    public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy) {
        this(source, qFilters, orderBy, null);
    }

    public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy, String fieldName) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.orderBy = orderBy;
        this.fieldName = fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The filter column the event is about (filterColumnSetFilter), or null for the list query. */
    public String getFieldName() {
        return fieldName;
    }
}
