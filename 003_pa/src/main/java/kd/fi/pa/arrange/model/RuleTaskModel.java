/*
 * Holds the result of one rule: its name, fixed at construction, an overall status set later, and
 * the RuleStep list it ran.
 */
package kd.fi.pa.arrange.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.pa.enums.ExecutionStatusEnum;

/**
 * 分析执行结果
 */
public class RuleTaskModel {

    private String ruleName;
    private ExecutionStatusEnum ruleStatusEnum;
    /**
     * Null until addRuleSteps first runs; steps keep the order in which they were added.
     */
    private List<RuleStep> ruleSteps;

    public RuleTaskModel(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public List<RuleStep> getRuleSteps() {
        return ruleSteps;
    }

    public ExecutionStatusEnum getRuleStatusEnum() {
        return ruleStatusEnum;
    }

    public void setRuleStatusEnum(ExecutionStatusEnum ruleStatusEnum) {
        this.ruleStatusEnum = ruleStatusEnum;
    }

    public void addRuleSteps(RuleStep ruleTask) {
        if(ruleSteps == null) {
            ruleSteps = new ArrayList<>(10);
        }
        ruleSteps.add(ruleTask);
    }

}
