/* Stand-in for the host class kd.bos.form.field.events.AfterF7SelectEvent: rows were picked in a lookup list. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
