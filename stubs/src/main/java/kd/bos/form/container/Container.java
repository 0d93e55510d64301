/* Stand-in for the host class kd.bos.form.container.Container: a container of controls; plug-ins may add controls to it. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private boolean collapseable;
    private boolean collapse;

    /** The controls added at run time. */
    public List<Control> getItems() {
        return items;
    }

    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }

    public boolean isCollapseable() {
        return collapseable;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
