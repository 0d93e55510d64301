/* Stand-in for the host class kd.bos.metadata.form.control.EntryFieldAp: the layout of a field shown as a column of an entry grid. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntryFieldAp extends FieldAp {

    private Boolean quickAddNew;
    private boolean fireUpdEvt;
    private final List<Map<String, Object>> columns = new ArrayList<>();

    /** Whether a new referenced object may be added from the cell. */
    public void setQuickAddNew(Boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    /** Whether a change fires the update event at once. */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** Builds the grid column(s) of this field. */
    public void createColumns() {
        columns.clear();
        Map<String, Object> column = createControl();
        column.put("quickAddNew", quickAddNew);
        column.put("fireUpdEvt", fireUpdEvt);
        columns.add(column);
    }

    public List<Map<String, Object>> getColumns() {
        return columns;
    }
}
