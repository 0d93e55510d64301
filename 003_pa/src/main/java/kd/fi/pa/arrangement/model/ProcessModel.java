/*
 * Holds one process as plain fields: header data, user and role id lists, the start node of its
 * task graph and the raw node layout text. Setters store values with no checks, and getters return
 * the held objects, not copies.
 */
package kd.fi.pa.arrangement.model;

import java.io.Serializable;
import java.util.List;

import kd.fi.pa.arrangement.model.tasknode.TaskNode;

/**
 * Being Serializable means the whole node graph reachable through taskNode is serialized with the
 * model. That works because ITaskNode extends Serializable.
 */
public class ProcessModel implements Serializable {
    /**
     * 流程主键
     */
    private Long processId;
    /**
     * 流程编码
     */
    private String processNumber;
    /**
     * 流程名称
     */
    private String processName;
    /**
     * 分析体系主键
     */
    private Long anaSystemId;
    /**
     * 期间类型主键
     */
    private Long periodTypeId;
    /**
     * 流程管理员主键集合（用户列表）
     */
    private List<Long> processManagerIds;
    /**
     * 创建人主键
     */
    private Long creatorId;
    /**
     * 通知人主键集合（用户列表）
     */
    private List<Long> noticedUserIds;
    /**
     * 流程描述
     */
    private String description;
    /**
     * 任务链条节点
     */
    private TaskNode taskNode;
    /**
     * 节点图数据info
     */
    private String nodeDataInfo;

    /**
     * 流程管理员角色列表
     */
    private List<String> processRoleIds;

    /**
     * 流程管理员用户列表
     */
    private List<Long> processUserIds;

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(String processNumber) {
        this.processNumber = processNumber;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public Long getAnaSystemId() {
        return anaSystemId;
    }

    public void setAnaSystemId(Long anaSystemId) {
        this.anaSystemId = anaSystemId;
    }

    /**
     * Returns the held list itself, so changes made through it change the model.
     */
    public List<Long> getProcessManagerIds() {
        return processManagerIds;
    }

    public void setProcessManagerIds(List<Long> processManagerIds) {
        this.processManagerIds = processManagerIds;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public List<Long> getNoticedUserIds() {
        return noticedUserIds;
    }

    public void setNoticedUserIds(List<Long> noticedUserIds) {
        this.noticedUserIds = noticedUserIds;
    }

    /**
     * ProcessModelBuilder never sets this, so it stays null on a model it builds unless a caller
     * sets it afterwards.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Only the start node is stored; every other node is reached by walking getNextNodes from
     * here.
     */
    public TaskNode getTaskNode() {
        return taskNode;
    }

    public void setTaskNode(TaskNode taskNode) {
        this.taskNode = taskNode;
    }

    /**
     * Raw text copied from the nodedatainfo_tag field; it is stored unparsed and plays no part in
     * building the node graph.
     */
    public String getNodeDataInfo() {
        return nodeDataInfo;
    }

    public void setNodeDataInfo(String nodeDataInfo) {
        this.nodeDataInfo = nodeDataInfo;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    /**
     * Role ids are kept as strings, unlike the other id lists here, which hold Long values.
     */
    public List<String> getProcessRoleIds() {
        return processRoleIds;
    }

    public void setProcessRoleIds(List<String> processRoleIds) {
        this.processRoleIds = processRoleIds;
    }

    /**
     * Filled from the processuser field, while processManagerIds comes from processmanager; both
     * lists hold user ids.
     */
    public List<Long> getProcessUserIds() {
        return processUserIds;
    }

    public void setProcessUserIds(List<Long> processUserIds) {
        this.processUserIds = processUserIds;
    }
}
