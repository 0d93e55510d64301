/* Stand-in for the host class kd.bos.form.container.Tab: a tab control; selecting a page goes to its listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    /** Adds controls (their runtime metadata) to the tab; this stand-in draws no controls, so they are not kept. */
    public void addControls(List<java.util.Map<String, Object>> controls) {
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Shows a page without raising the event. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects a page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this);
        e.setTabKey(tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
