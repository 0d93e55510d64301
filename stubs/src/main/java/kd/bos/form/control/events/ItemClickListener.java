/* Stand-in for the host interface kd.bos.form.control.events.ItemClickListener: hears clicks on toolbar/menu items. */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
