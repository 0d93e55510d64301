/*
 * A bean the view-node event fills and returns to the designer, nesting NodeBusinessRuleInfo rules
 * that in turn hold NodeStepInfo steps. Every field is set through its setter without checks, and
 * unset fields stay null or 0.
 */
package kd.fi.pa.arrangement.result;

import java.io.Serializable;
import java.util.List;

/**
 * 查看节点结果: a node's progress, state and rules; viewKey (businessRule / ruleGroup) tells the designer which view to draw.
 */
public class ViewNodeEventResult implements Serializable {

    public static final long serialVersionUID = 1L;

    // 节点ID
    private String nodeId;
    // 节点名称
    private String nodeName;
    // 进度（百分数的整数部分）
    private int process;
    // 节点状态 NodeStateEnum
    private String status;
    // 业务规则信息
    private List<NodeBusinessRuleInfo> businessRuleInfoList;
    // 视图类型
    private String viewKey;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public int getProcess() {
        return process;
    }

    /**
     * An int, so a progress of 37.5 % has to be passed in as 37. It stays 0 when never set.
     */
    public void setProcess(int process) {
        this.process = process;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<NodeBusinessRuleInfo> getBusinessRuleInfoList() {
        return businessRuleInfoList;
    }

    /**
     * Stores the given list reference, so the caller's later edits to it show in the result.
     */
    public void setBusinessRuleInfoList(List<NodeBusinessRuleInfo> businessRuleInfoList) {
        this.businessRuleInfoList = businessRuleInfoList;
    }

    public String getViewKey() {
        return viewKey;
    }

    public void setViewKey(String viewKey) {
        this.viewKey = viewKey;
    }
}
