/*
 * Holds the settings of a rule-group step in a task flow: an anaModelId, the organization IDs, one
 * rule group ID and a flag for ending on failure. The constructor fixes the node type to the
 * RULE_GROUP code. Fields other than the ID and the name stay null or false until their setters
 * run.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.List;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 取数规则组任务节点
 *
 **/
public class RuleGroupTaskNode extends TaskNode {

    private Long anaModelId;
    private List<Long> orgIds;
    /**
     * A single ID, unlike the set of check rule IDs kept by the data-check node.
     */
    private Long ruleGroupId;
    /**
     * 出现异常是否结束
     */
    private boolean isEndInFail;

    public RuleGroupTaskNode(String nodeId, String nodeName) {
        super(nodeId, TaskNodeTypeEnum.RULE_GROUP.getCode(), nodeName);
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

    public Long getRuleGroupId() {
        return ruleGroupId;
    }

    public void setRuleGroupId(Long ruleGroupId) {
        this.ruleGroupId = ruleGroupId;
    }

    public boolean isEndInFail() {
        return isEndInFail;
    }

    public void setEndInFail(boolean endInFail) {
        isEndInFail = endInFail;
    }
}
