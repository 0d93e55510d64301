/*
 * Holds the settings of a business-rule step in a task flow: an anaModelId, the organization IDs,
 * one business rule ID and a flag for ending on failure. The constructor fixes the node type to
 * the BUSINESS_RULE code, so the caller supplies only the ID and the name. Every other field stays
 * null or false until its setter runs.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.List;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 业务规则任务节点
 *
 */
public class BusinessRuleTaskNode extends TaskNode {
    private Long anaModelId;
    /**
     * The setter stores the caller's list itself rather than a copy, so later changes to that list
     * show through the getter.
     */
    private List<Long> orgIds;
    private Long businessRuleId;
    /**
     * 出现异常是否结束
     */
    private boolean isEndInFail;

    public BusinessRuleTaskNode(String nodeId, String nodeName) {
        super(nodeId, TaskNodeTypeEnum.BUSINESS_RULE.getCode(), nodeName);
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

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public boolean isEndInFail() {
        return isEndInFail;
    }

    public void setEndInFail(boolean endInFail) {
        isEndInFail = endInFail;
    }
}
