/* Stand-in for the host class kd.bos.list.F7SelectedList: the list of picked items beside a lookup. Nothing
 * here reads its items, and no user removes one, so it keeps neither the items nor the removal listeners. */
package kd.bos.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Control;

public class F7SelectedList extends Control {

    /** A removal from the list; the parameter is the removed item. */
    public static class F7SelectedListEvent extends EventObject {
        private final Object param;

        public F7SelectedListEvent(Object source, Object param) {
            super(source);
            this.param = param;
        }

        public Object getParam() {
            return param;
        }
    }

    public interface F7SelectedListListener {
        void handle(F7SelectedListEvent event);
    }

    public void addF7SelectedListRemoveListener(F7SelectedListListener listener) {
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListListener listener) {
    }

    public void addItems(List<?> values) {
    }

    /** Clears the list without raising removal events. */
    public void removeAllItems() {
    }
}
