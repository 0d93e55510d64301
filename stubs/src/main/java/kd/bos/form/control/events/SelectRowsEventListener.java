/* Stand-in for the host interface kd.bos.form.control.events.SelectRowsEventListener: hears selection changes of a grid. */
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    default void selectRowsChange(SelectRowsEvent e) {
    }
}
