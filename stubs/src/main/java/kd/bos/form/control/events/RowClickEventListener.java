/* Stand-in for the host interface kd.bos.form.control.events.RowClickEventListener: hears clicks on entry rows. */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent e) {
    }

    default void entryRowDoubleClick(RowClickEvent e) {
    }
}
