/* Stand-in for the host class kd.bos.form.control.events.RowClickEvent: a click on an entry row. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    private int row;

    public RowClickEvent(Object source) {
        super(source);
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
