/*
 * Serializable status entry for one arrangement node: id, display name, a process number, a status
 * string and a check-result text, all held as given.
 */
package kd.fi.pa.arrangement.result;

import java.io.Serializable;

public class NodeStatusInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    private String nodeId;

    private String nodeName;

    private int process;

    private String nodeStatus;

    private String checkResult = "";

    /**
     * nodeName is the last parameter here but the second in the two-argument constructor, so
     * positional calls must not swap it with the other strings.
     */
    public NodeStatusInfo(String nodeId, int process, String nodeStatus, String checkResult,String nodeName) {
        this.nodeId = nodeId;
        this.process = process;
        this.nodeStatus = nodeStatus;
        this.checkResult = checkResult;
        this.nodeName = nodeName;
    }

    /**
     * Leaves process at 0, nodeStatus null and checkResult as the empty string, for a node known
     * only by its id and name.
     */
    public NodeStatusInfo( String nodeId,String nodeName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public String getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(String nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
}
