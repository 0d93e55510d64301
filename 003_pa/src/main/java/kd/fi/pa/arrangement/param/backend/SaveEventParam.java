/*
 * Carries the node data of a save event as one string, null until set; nothing here parses it.
 */
package kd.fi.pa.arrangement.param.backend;

/**
 * 保存事件参数
 *
 **/
public class SaveEventParam extends EventParam {
    private String nodeDataInfo;

    public String getNodeDataInfo() {
        return nodeDataInfo;
    }

    public void setNodeDataInfo(String nodeDataInfo) {
        this.nodeDataInfo = nodeDataInfo;
    }
}
