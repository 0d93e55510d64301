/* Stand-in for the host class kd.bos.form.events.BeforeClosedEvent: a form about to close; may be cancelled. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Kept for callers; this stand-in asks no confirmation for changed data on closing. */
    public void setCheckDataChange(boolean checkDataChange) {
    }
}
