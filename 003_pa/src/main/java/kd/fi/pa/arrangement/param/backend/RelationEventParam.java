/*
 * Holds a relation event's three ids as plain strings behind getters and setters. Nothing here
 * checks that the source and target name existing nodes or differ from each other, so readers get
 * whatever the event carried, null included.
 */
package kd.fi.pa.arrangement.param.backend;

/**
 * 关联边事件参数: the relation (sequence flow) added or deleted, with its two ends.
 */
public class RelationEventParam extends EventParam {

    // 关联边ID
    private String relationId;
    // 源节点ID
    private String sourceNodeId;
    // 目标节点ID
    private String targetNodeId;

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }
}
