/*
 * Describes one update to a node, identified by a node ID and an update key, with a new name or a
 * list of business-rule info as payload. Each constructor sets the ID and the key plus at most one
 * payload. Fields a constructor does not take stay null until a setter fills them, so readers must
 * allow for either payload being null.
 */
package kd.fi.pa.arrangement.param.front;

import java.io.Serializable;
import java.util.List;

import kd.fi.pa.arrangement.result.NodeBusinessRuleInfo;

public class NodeUpdateInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    private String nodeId;
    private String updateKey;
    private String nodeName;
    private List<NodeBusinessRuleInfo> businessRuleInfoList;

    /**
     * Key-only form: the name and the rule list both stay null.
     */
    public NodeUpdateInfo(String nodeId, String updateKey) {
        this.nodeId = nodeId;
        this.updateKey = updateKey;
    }

    /**
     * Passing a bare null as the third argument makes this constructor and the list constructor
     * ambiguous, so the call will not compile without a cast.
     */
    public NodeUpdateInfo(String nodeId, String updateKey, String nodeName) {
        this.nodeId = nodeId;
        this.updateKey = updateKey;
        this.nodeName = nodeName;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show through the
     * getter.
     */
    public NodeUpdateInfo(String nodeId, String updateKey, List<NodeBusinessRuleInfo> businessRuleInfoList) {
        this.nodeId = nodeId;
        this.updateKey = updateKey;
        this.businessRuleInfoList = businessRuleInfoList;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getUpdateKey() {
        return updateKey;
    }

    public void setUpdateKey(String updateKey) {
        this.updateKey = updateKey;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public List<NodeBusinessRuleInfo> getBusinessRuleInfoList() {
        return businessRuleInfoList;
    }

    public void setBusinessRuleInfoList(List<NodeBusinessRuleInfo> businessRuleInfoList) {
        this.businessRuleInfoList = businessRuleInfoList;
    }
}
