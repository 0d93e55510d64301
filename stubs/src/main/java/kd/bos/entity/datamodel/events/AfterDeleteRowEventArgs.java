/* Stand-in for the host class kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: rows deleted from an entry. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends EventObject {

    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        super(entryProp);
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return (EntryProp) getSource();
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
