/*
 * Stand-in for the host class kd.bos.form.field.events.BeforeF7SelectEvent: a basedata field's lookup list about to
 * open (its ListShowParameter, the row); plug-ins add filters or cancel.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final FormShowParameter formShowParameter;
    private final int row;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    /** The basedata field's property. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return ((kd.bos.form.field.FieldEdit) getSource()).getProperty();
    }

    public String getFieldKey() {
        return ((kd.bos.form.control.Control) getSource()).getKey();
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
