/* Stand-in for the host class kd.bos.form.control.events.TreeNodeCheckEvent: a tree node checked or unchecked. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {

    private Object nodeId;

    public TreeNodeCheckEvent(Object source) {
        super(source);
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void setNodeId(Object nodeId) {
        this.nodeId = nodeId;
    }
}
