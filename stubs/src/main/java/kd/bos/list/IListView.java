/* Stand-in for the host interface kd.bos.list.IListView: the view of an entity's list (filters, rows, selection). */
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ControlFilters getControlFilters();

    ListSelectedRowCollection getSelectedRows();

    DynamicObjectCollection getListData();

    void refresh();
}
