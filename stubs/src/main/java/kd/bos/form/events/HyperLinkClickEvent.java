/* Stand-in for the host class kd.bos.form.events.HyperLinkClickEvent: a click on a link cell (field, row). */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    /** The row's data object, when the grid has one (an entry row). */
    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        Object src = getSource();
        if (src instanceof kd.bos.form.control.EntryGrid) {
            kd.bos.form.control.EntryGrid grid = (kd.bos.form.control.EntryGrid) src;
            return grid.getModel().getEntryRowEntity(grid.getKey(), rowIndex);
        }
        return null;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
