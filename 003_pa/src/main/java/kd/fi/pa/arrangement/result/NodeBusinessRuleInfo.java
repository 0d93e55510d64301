/*
 * A bean holding a rule's name, status text and step list; ViewNodeEventResult keeps a list of
 * these, one per rule shown on a node.
 */
package kd.fi.pa.arrangement.result;

import java.io.Serializable;
import java.util.List;

/**
 * One business rule of a node with its steps, as the designer shows it.
 */
public class NodeBusinessRuleInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    // 业务规则名称
    private String ruleName;
    // 规则状态
    private String ruleStatus;
    // 步骤信息
    private List<NodeStepInfo> stepInfoList;

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleStatus() {
        return ruleStatus;
    }

    public void setRuleStatus(String ruleStatus) {
        this.ruleStatus = ruleStatus;
    }

    public List<NodeStepInfo> getStepInfoList() {
        return stepInfoList;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show here, and a null list
     * stays null.
     */
    public void setStepInfoList(List<NodeStepInfo> stepInfoList) {
        this.stepInfoList = stepInfoList;
    }
}
