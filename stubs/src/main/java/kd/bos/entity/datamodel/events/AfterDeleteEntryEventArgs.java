/* Stand-in for the host class kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs: all rows of an entry deleted. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteEntryEventArgs extends EventObject {

    public AfterDeleteEntryEventArgs(EntryProp entryProp) {
        super(entryProp);
    }

    public EntryProp getEntryProp() {
        return (EntryProp) getSource();
    }
}
