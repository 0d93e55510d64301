/* Stand-in for the host class kd.bos.form.control.events.StepEvent: a wizard moved to another step. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class StepEvent extends EventObject {

    private int value;

    public StepEvent(Object source) {
        super(source);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
