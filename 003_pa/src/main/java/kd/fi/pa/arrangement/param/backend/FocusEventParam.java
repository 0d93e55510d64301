/*
 * Carries a selection event: a focus type, a node ID and a relation ID, all null until set.
 * Nothing here checks which ID goes with which type.
 */
package kd.fi.pa.arrangement.param.backend;

/**
 * 选中事件参数
 *
 **/
public class FocusEventParam extends EventParam {
    /**
     * 选中的类型
     */
    private String focusType;
    /**
     * 选中的节点ID
     */
    private String nodeId;
    /**
     * 选中的关联边ID
     */
    private String relationId;

    public String getFocusType() {
        return focusType;
    }

    public void setFocusType(String focusType) {
        this.focusType = focusType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }
}
