/*
 * Represents one node of a process run as a directed graph. Each node links to the nodes before
 * and after it, carries the org, period, model and rule ids its task works on, and tracks its
 * execution state and result text. A graph is searched from a start node along nextNodes, either
 * to collect every reachable node by id or to find one id. getNodeLog builds the pa_nodelog record
 * that marks the node as started. getTaskExecutor creates the node's executor once through
 * ExecutorFactory and then reuses it.
 */
package kd.fi.pa.arrange.model;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.task.AbstractTaskExecutor;
import kd.fi.pa.arrange.task.ExecutorFactory;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 流程节点模型类
 */
public class ProcessNode {

    private Long nodeLogId;
    private Long instanceId;
    private String nodeId;
    private String nodeName;
    private Long analysisModelId;
    private Set<Long> orgIds;
    private Long periodId;
    private TaskNodeTypeEnum nodeTypeEnum;

    /**
     * This class does not override equals or hashCode, so set membership is by object identity.
     * Adding the same object twice keeps one entry, but two distinct nodes with the same nodeId
     * are both kept.
     */
    private Set<ProcessNode> previousNodes;
    private Set<ProcessNode> nextNodes;

    /**
     * 流程节点扩展属性
     */
    private String traceId;     // 链路跟踪ID
    private NodeStateEnum nodeStateEnum;     // 节点状态
    /**
     * Created lazily by getTaskExecutor and then cached on the node.
     */
    private AbstractTaskExecutor executor;

    private Long businessRuleId;
    private Long ruleGroupId;
    private Set<Long> checkRuleIds;

    private boolean isPendingInError = true;

    /**
     * 该节点失败则整个流程都以失败告终
     */
    private boolean isEndInFail = false;
    private String checkResult;
    private Long requestId;
    private String logMessage = " ";
    private boolean endSubTask = false;

    public ProcessNode() {
    }

    /**
     * Missing link sets are replaced with empty sets and the state starts as UN_EXECUTING. The
     * no-argument constructor does neither, so links and state stay null.
     */
    public ProcessNode(String nodeId, Set<Long> orgIds, Long periodId, Long analysisModelId, TaskNodeTypeEnum nodeTypeEnum,
                       Set<ProcessNode> previousNodes, Set<ProcessNode> nextNodes) {
        this.nodeId = nodeId;
        this.orgIds = orgIds;
        this.periodId = periodId;
        this.analysisModelId = analysisModelId;
        this.nodeTypeEnum = nodeTypeEnum;
        this.previousNodes = previousNodes == null ? new HashSet<>(10) : previousNodes;
        this.nextNodes = nextNodes == null ? new HashSet<>(10) : nextNodes;
        this.nodeStateEnum = NodeStateEnum.UN_EXECUTING;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public TaskNodeTypeEnum getNodeTypeEnum() {
        return nodeTypeEnum;
    }

    public void setNodeTypeEnum(TaskNodeTypeEnum nodeTypeEnum) {
        this.nodeTypeEnum = nodeTypeEnum;
    }

    public Set<ProcessNode> getPreviousNodes() {
        return previousNodes;
    }

    public void setPreviousNodes(Set<ProcessNode> previousNodes) {
        this.previousNodes = previousNodes;
    }

    public Set<ProcessNode> getNextNodes() {
        return nextNodes;
    }

    public void setNextNodes(Set<ProcessNode> nextNodes) {
        this.nextNodes = nextNodes;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public NodeStateEnum getNodeStateEnum() {
        return nodeStateEnum;
    }

    public void setNodeStateEnum(NodeStateEnum nodeStateEnum) {
        this.nodeStateEnum = nodeStateEnum;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public void setAnalysisModelId(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public Long getRuleGroupId() {
        return ruleGroupId;
    }

    public void setRuleGroupId(Long ruleGroupId) {
        this.ruleGroupId = ruleGroupId;
    }

    public Long getNodeLogId() {
        return nodeLogId;
    }

    public void setNodeLogId(Long nodeLogId) {
        this.nodeLogId = nodeLogId;
    }

    public Set<Long> getCheckRuleIds() {
        return checkRuleIds;
    }

    public void setCheckRuleIds(Set<Long> checkRuleIds) {
        this.checkRuleIds = checkRuleIds;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Creates the set on first use, which nodes built with the no-argument constructor need.
     */
    public void addPreviousNode(ProcessNode processNode) {
        if (previousNodes == null) {
            previousNodes = new HashSet<>(10);
        }
        previousNodes.add(processNode);
    }

    public void addNextNode(ProcessNode processNode) {
        if (nextNodes == null) {
            nextNodes = new HashSet<>(10);
        }
        nextNodes.add(processNode);
    }

    public boolean isPendingInError() {
        return isPendingInError;
    }

    public void setPendingInError(boolean pendingInError) {
        isPendingInError = pendingInError;
    }

    public boolean isEndInFail() {
        return isEndInFail;
    }

    public void setEndInFail(boolean endInFail) {
        isEndInFail = endInFail;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public boolean isEndSubTask() {
        return endSubTask;
    }

    public void setEndSubTask(boolean endSubTask) {
        this.endSubTask = endSubTask;
    }

    /**
     * Collects this node and every node reachable through nextNodes, keyed by nodeId, by recursing
     * depth first. A node reached along several paths is visited once per path and overwrites its
     * own key. For example, A to B and C, both to D, gives {A, B, C, D} with D visited twice.
     * There is no visited check, so the links must not form a cycle.
     */
    public Map<String, ProcessNode> getAllNextNodeMap() {
        Map<String, ProcessNode> nodeMap = new HashMap<>(8);
        nodeMap.put(nodeId, this);
        if (nextNodes != null) {
            for (ProcessNode nextNode : nextNodes) {
                nodeMap.putAll(nextNode.getAllNextNodeMap());
            }
        }
        return nodeMap;
    }

    /**
     * Depth-first search of this node and its successors for a nodeId, returning the first match
     * or null. this.nodeId must be non-null because equals is called on it. When several reachable
     * nodes share the id, which one is returned depends on HashSet iteration order.
     */
    public ProcessNode getNodeOfNext(String nodeId) {
        if (this.nodeId.equals(nodeId)) {
            return this;
        }
        if (nextNodes != null) {
            for (ProcessNode node : nextNodes) {
                ProcessNode nodeOfNext = node.getNodeOfNext(nodeId);
                if (nodeOfNext != null) {
                    return nodeOfNext;
                }
            }
        }
        return null;
    }

    /**
     * Builds, without saving, a start-of-run log for the node: executing state, progress 0%, start
     * time now, and a bill number of NodeLog_ plus the node id (node n1 gives NodeLog_n1).
     * nodeTypeEnum must be set, because its code is read.
     */
    public static DynamicObject getNodeLog(ProcessNode processNode) {
        DynamicObject nodeLog = BusinessDataServiceHelper.newDynamicObject("pa_nodelog");
        nodeLog.set("nodeid", processNode.getNodeId());
        nodeLog.set("billno", "NodeLog_" + processNode.getNodeId());
        nodeLog.set("instance", processNode.getInstanceId());
        nodeLog.set("starttime", new Date());
        nodeLog.set("executestate", NodeStateEnum.EXECUTING.getCode());
        nodeLog.set("nodetype", processNode.getNodeTypeEnum().getCode());
        nodeLog.set("progress", "0%");
        return nodeLog;
    }

    /**
     * Synchronized so that concurrent callers share one executor. The instance argument is used
     * only on the first call; later calls return the cached executor whatever instance they pass.
     */
    public synchronized AbstractTaskExecutor getTaskExecutor(ProcessInstance instance) {
        if (this.executor == null) {
            this.executor = ExecutorFactory.createTaskExecutor(this.nodeTypeEnum, instance, this);
        }
        return this.executor;
    }
}
