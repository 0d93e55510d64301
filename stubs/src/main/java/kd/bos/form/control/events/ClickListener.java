/* Stand-in for the host interface kd.bos.form.control.events.ClickListener: hears clicks on a control. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
