/*
 * Stand-in for the host class kd.bos.list.ListShowParameter: opens the list of an entity (billFormId), plainly or
 * to pick rows (lookUp), with filters. The settings of the picker itself (use org, multi-select, preselected rows,
 * filter panels) are taken and not kept: the stand-in's list does not read them.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public void setUseOrgId(Long useOrgId) {
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setSelectedRows(Object[] rows) {
    }

    public void setSelectedRow(Object row) {
    }

    public void setShowUsed(boolean showUsed) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setIsolationOrg(boolean isolationOrg) {
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
    }

    public void setFilterSchemeId(String filterSchemeId) {
    }
}
