/* Stand-in for the host class kd.bos.form.control.events.TreeNodeEvent: a click on a tree node. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private Object nodeId;

    public TreeNodeEvent(Object source) {
        super(source);
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void setNodeId(Object nodeId) {
        this.nodeId = nodeId;
    }
}
