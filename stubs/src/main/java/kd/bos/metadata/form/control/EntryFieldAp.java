/* Stand-in for the host class kd.bos.metadata.form.control.EntryFieldAp: the layout of a field shown as a column of an entry grid. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

public class EntryFieldAp extends FieldAp {

    private Boolean quickAddNew;
    private boolean fireUpdEvt;
    private LocaleString width;
    private int summary;
    private final List<Map<String, Object>> columns = new ArrayList<>();

    /** Whether a new referenced object may be added from the cell. */
    public void setQuickAddNew(Boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    /** Whether a change fires the update event at once. */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** The column width, e.g. "100px". */
    public void setWidth(LocaleString width) {
        this.width = width;
    }

    /** Whether (1) the grid sums this column. */
    public void setSummary(int summary) {
        this.summary = summary;
    }

    @Override
    public FieldEdit buildRuntimeControl() {
        FieldEdit edit = super.buildRuntimeControl();
        if (edit instanceof DecimalEdit) {
            ((DecimalEdit) edit).setSummary(summary);
        }
        return edit;
    }

    /** Builds the grid column(s) of this field. */
    public void createColumns() {
        columns.clear();
        Map<String, Object> column = createControl();
        column.put("quickAddNew", quickAddNew);
        column.put("fireUpdEvt", fireUpdEvt);
        column.put("width", width == null ? null : width.getLocaleValue());
        column.put("summary", summary);
        columns.add(column);
    }

    public List<Map<String, Object>> getColumns() {
        return columns;
    }
}
