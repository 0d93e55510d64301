/*
 * Holds the settings of a data-fetch step: an anaModelId, the organization IDs and two flags, one
 * for pending on error and one for ending on failure. Unlike the rule-based nodes, it carries no
 * rule or rule-group ID. The constructor fixes the node type to the DATA_FETCH code and leaves the
 * other fields null or false until they are set.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.List;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 数据获取任务节点
 *
 **/
public class DataFetchTaskNode extends TaskNode {
    /**
     * 核算模型
     */
    private Long anaModelId;
    /**
     * 组织ID
     */
    private List<Long> orgIds;
    /**
     * 是否出现异常挂起
     */
    private boolean isPendingInError;
    /**
     * 出现异常是否结束
     */
    private boolean isEndInFail;

    /**
     * Only the ID and the name come from the caller; the type cannot be chosen here.
     */
    public DataFetchTaskNode(String nodeId, String nodeName) {
        super(nodeId, TaskNodeTypeEnum.DATA_FETCH.getCode(), nodeName);
    }

    public Long getAnaModelId() {
        return anaModelId;
    }

    public void setAnaModelId(Long anaModelId) {
        this.anaModelId = anaModelId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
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
}
