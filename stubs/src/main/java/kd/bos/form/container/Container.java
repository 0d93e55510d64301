/* Stand-in for the host class kd.bos.form.container.Container: a container of controls; plug-ins may add controls to it. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    /** The controls added at run time. */
    public List<Control> getItems() {
        return items;
    }

    /** Kept for callers; this stand-in draws no containers, so it keeps no collapse state. */
    public void setCollapseable(boolean collapseable) {
    }

    /** Kept for callers (see setCollapseable). */
    public void setCollapse(boolean collapse) {
    }
}
