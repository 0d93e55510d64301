/* Stand-in for the host class kd.bos.metadata.form.container.TabPageAp: the layout of a page of a tab control. */
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp<Container> {

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("type", "tabpage");
        return map;
    }
}
