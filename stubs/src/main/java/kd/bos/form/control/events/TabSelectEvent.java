/* Stand-in for the host class kd.bos.form.control.events.TabSelectEvent: a tab page selected. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {

    private String tabKey;

    public TabSelectEvent(Object source) {
        super(source);
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }
}
