/* Stand-in for the host class kd.bos.form.control.events.SelectRowsEvent: the selected rows of a grid changed. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {

    private java.util.List<Integer> newRows;
    private java.util.List<Integer> oldRows;

    public SelectRowsEvent(Object source) {
        super(source);
    }

    public java.util.List<Integer> getNewRows() {
        return newRows;
    }

    public void setNewRows(java.util.List<Integer> newRows) {
        this.newRows = newRows;
    }

    public java.util.List<Integer> getOldRows() {
        return oldRows;
    }

    public void setOldRows(java.util.List<Integer> oldRows) {
        this.oldRows = oldRows;
    }
}
