/* Stand-in for the host class kd.bos.form.field.events.BeforeFilterF7SelectEvent: a filter panel field's lookup about to open. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private final String fieldName;
    private final FormShowParameter formShowParameter;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;
    private Long useOrgId;

    /** The organisation the lookup list is scoped to. */
    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public BeforeFilterF7SelectEvent(Object source, String fieldName, FormShowParameter formShowParameter) {
        super(source);
        this.fieldName = fieldName;
        this.formShowParameter = formShowParameter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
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

    /** The entity the lookup lists; kept for callers, this stand-in does not use it. */
    public void setRefEntityId(Object refEntityId) {
    }
}
