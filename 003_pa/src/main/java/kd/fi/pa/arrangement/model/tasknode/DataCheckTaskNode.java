/*
 * Holds the settings of a data-check step in a task flow: an anaModelId, the organization IDs, a
 * set of check rule IDs, and two flags, one for pending on error and one for ending on failure.
 * The constructor fixes the node type to the DATA_CHECK code. The remaining fields start as null
 * or false and are filled through setters.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.List;
import java.util.Set;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 数据校验任务节点
 *
 */
public class DataCheckTaskNode extends TaskNode {
    private Long anaModelId;
    private List<Long> orgIds;
    /**
     * Kept as a Set, so a check rule ID given twice is held only once. This differs from the
     * single rule ID held by the business-rule node.
     */
    private Set<Long> checkRuleIdSet;
    /**
     * 是否出现异常挂起
     */
    private boolean isPendingInError;
    /**
     * 出现异常是否结束
     */
    private boolean isEndInFail;

    public DataCheckTaskNode(String nodeId, String nodeName) {
        super(nodeId, TaskNodeTypeEnum.DATA_CHECK.getCode(), nodeName);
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

    public Set<Long> getCheckRuleIdSet() {
        return checkRuleIdSet;
    }

    public void setCheckRuleIdSet(Set<Long> checkRuleIdSet) {
        this.checkRuleIdSet = checkRuleIdSet;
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
