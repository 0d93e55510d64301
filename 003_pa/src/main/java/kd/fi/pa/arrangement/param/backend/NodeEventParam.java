package kd.fi.pa.arrangement.param.backend;

/**
 * 节点事件参数: the node that the designer adds, deletes, views or opens.
 */
public class NodeEventParam extends EventParam {

    // 节点ID
    private String nodeId;
    // 节点类型 TaskNodeTypeEnum
    private String nodeType;
    // 节点名称
    private String nodeName;

    /**
     * This is the id the designer gave the node. Type and name are carried as sent, with no check
     * here.
     */
    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
}
