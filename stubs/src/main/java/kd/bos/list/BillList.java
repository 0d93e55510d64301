/* Stand-in for the host class kd.bos.list.BillList: the grid of a list (its entity and the filters of its query). */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    public String getBillFormId() {
        return ((IListView) view).getBillFormId();
    }

    /** The filters of the list's query: its show parameter's and the filter panel's choices (one "in" per field). */
    public FilterParameter generalFilterParameter() {
        IListView list = (IListView) view;
        ListShowParameter p = list.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (list.getControlFilters() != null) {
            list.getControlFilters().getFilters().forEach((field, f) -> {
                if (f.getValue().size() == 1) {
                    filters.add(new QFilter(field, "=", f.getValue().get(0)));
                } else if (!f.getValue().isEmpty()) {
                    filters.add(new QFilter(field, "in", f.getValue()));
                }
            });
        }
        return new FilterParameter(filters, p.getListFilterParameter().getOrderBy());
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }
}
