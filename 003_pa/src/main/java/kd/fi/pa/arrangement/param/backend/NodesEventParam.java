package kd.fi.pa.arrangement.param.backend;

import java.util.List;

/**
 * 多节点事件参数: the nodes viewed in one batch.
 */
public class NodesEventParam extends EventParam {

    // 节点ID列表
    private List<String> nodeIds;

    /**
     * This may be null when unset, and the list is returned as stored, not copied.
     */
    public List<String> getNodeIds() {
        return nodeIds;
    }

    public void setNodeIds(List<String> nodeIds) {
        this.nodeIds = nodeIds;
    }
}
