/*
 * Serializable result holding an arrangement's node data string, per-node status list and overall
 * status, plus an optional instance flag, execute state and progress string. Values come from one
 * of two constructors or the setters; nothing here checks or derives them.
 */
package kd.fi.pa.arrangement.result;

import java.io.Serializable;
import java.util.List;

public class InitEventResult implements Serializable {

    public static final long serialVersionUID = 1L;

    private String nodeDataInfo;
    /**
     * Package-private rather than private, so classes in this package can reach the list directly.
     * The list passed in is stored by reference, so later changes made by the caller show through
     * here.
     */
    List<NodeStatusInfo> nodeStatusInfos;
    private String arrangementStatus;
    /**
     * Defaults used by the three-argument constructor: not an instance, an empty execute state,
     * and a null progress.
     */
    private boolean isInstance = false;
    private String executeState = "";
    private String progress;



    public InitEventResult(String nodeDataInfo, List<NodeStatusInfo> nodeStatusInfos, String arrangementStatus) {
        this.nodeDataInfo = nodeDataInfo;
        this.nodeStatusInfos = nodeStatusInfos;
        this.arrangementStatus = arrangementStatus;
    }

    /**
     * Sets every field, so a null executeState passed here replaces the empty-string default.
     */
    public InitEventResult(String nodeDataInfo, List<NodeStatusInfo> nodeStatusInfos, String arrangementStatus, boolean isInstance, String executeState, String progress) {
        this.nodeDataInfo = nodeDataInfo;
        this.nodeStatusInfos = nodeStatusInfos;
        this.arrangementStatus = arrangementStatus;
        this.isInstance = isInstance;
        this.executeState = executeState;
        this.progress = progress;
    }

    public String getNodeDataInfo() {
        return nodeDataInfo;
    }

    public void setNodeDataInfo(String nodeDataInfo) {
        this.nodeDataInfo = nodeDataInfo;
    }

    public List<NodeStatusInfo> getNodeStatusInfos() {
        return nodeStatusInfos;
    }

    public void setNodeStatusInfos(List<NodeStatusInfo> nodeStatusInfos) {
        this.nodeStatusInfos = nodeStatusInfos;
    }

    public String getArrangementStatus() {
        return arrangementStatus;
    }

    public void setArrangementStatus(String arrangementStatus) {
        this.arrangementStatus = arrangementStatus;
    }


    public boolean isInstance() {
        return isInstance;
    }

    public void setInstance(boolean instance) {
        isInstance = instance;
    }

    public String getExecuteState() {
        return executeState;
    }

    public void setExecuteState(String executeState) {
        this.executeState = executeState;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
