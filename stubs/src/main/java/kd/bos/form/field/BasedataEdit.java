/*
 * Stand-in for the host class kd.bos.form.field.BasedataEdit: the control of a basedata field. showLookup opens the
 * referenced entity's list to pick from (beforeF7Select listeners may add filters or cancel); the picked row is
 * set as the field's value and afterF7Select listeners hear it.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    protected final List<QFilter> qFilters = new ArrayList<>();
    private int lookupRow = -1;
    private boolean f7MultipleSelect;

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    /** Kept for callers; this stand-in opens the lookup only through showLookup and ignores the flag. */
    public void setF7Click(boolean f7Click) {
    }

    /** Kept for callers; this stand-in ignores the flag. */
    public void setBatchFirePropChanged(boolean batchFirePropChanged) {
    }

    /** The referenced object's property the field shows (e.g. "name"); this stand-in does not use it. */
    public void setDisplayProp(String displayProp) {
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        if (filters != null) {
            qFilters.addAll(filters);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The referenced entity of the field. */
    public String getBaseEntityId() {
        Object p = getProperty();
        return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : ((BasedataProp) p).getBaseEntityId();
    }

    /** Opens the lookup list for a row (-1: the head or current row); null when a listener cancelled. */
    public ListView showLookup(int row) {
        ListShowParameter p = CoreShowFormHelper.createShowListForm(getBaseEntityId(), f7MultipleSelect || getProperty() instanceof MulBasedataProp);
        p.getListFilterParameter().getQFilters().addAll(qFilters);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p, row);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        lookupRow = row;
        if (p.getCloseCallBack() == null) {
            p.setCloseCallBack(new CloseCallBack(this, "f7:" + key));
        }
        BaseView parent = (BaseView) view;
        parent.showForm(p);
        return (ListView) parent.getShownForms().get(parent.getShownForms().size() - 1);
    }

    /** The lookup list closed: the picked rows become the field's value. */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if (rows.isEmpty()) {
            return;
        }
        Object value = getProperty() instanceof MulBasedataProp ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue();
        if (lookupRow >= 0) {
            getModel().setValue(key, value, lookupRow);
        } else {
            getModel().setValue(key, value);
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(this);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(after);
        }
    }
}
