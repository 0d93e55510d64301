/* Stand-in for the host interface kd.bos.form.control.events.CellClickListener: hears clicks on grid cells. */
package kd.bos.form.control.events;

public interface CellClickListener {

    default void cellClick(CellClickEvent e) {
    }

    default void cellDoubleClick(CellClickEvent e) {
    }
}
