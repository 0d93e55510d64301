/* Stand-in for the host class kd.bos.form.control.events.CellClickEvent: a click on a cell of a grid. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {

    private int row;
    private String fieldKey;

    public CellClickEvent(Object source) {
        super(source);
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
