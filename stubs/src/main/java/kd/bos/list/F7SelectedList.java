/* Stand-in for the host class kd.bos.list.F7SelectedList: the list of picked items beside a lookup; removal listeners hear removals. */
package kd.bos.list;

import java.util.ArrayList;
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

    private final List<F7SelectedListListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListListener> removeAllListeners = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListListener listener) {
        removeAllListeners.add(listener);
    }

    public void addItems(List<?> values) {
        items.addAll(values);
    }

    /** Clears the list without raising removal events. */
    public void removeAllItems() {
        items.clear();
    }

    public void setItems(List<?> values) {
        items.clear();
        items.addAll(values);
    }

    public List<Object> getItems() {
        return items;
    }

    /** The user removes an item. */
    public void remove(Object item) {
        items.remove(item);
        removeListeners.forEach(l -> l.handle(new F7SelectedListEvent(this, item)));
    }

    public void removeAll() {
        items.clear();
        removeAllListeners.forEach(l -> l.handle(new F7SelectedListEvent(this, null)));
    }
}
