/*
 * Records one step in a rule's execution: the step name, the type of review rule it belongs to and
 * the step's execution status. All three are set by the constructor and can be changed through
 * setters, and RuleTaskModel collects these steps per rule.
 */
package kd.fi.pa.arrange.model;

import kd.fi.pa.enums.DataReviewRuleTypeEnum;
import kd.fi.pa.enums.ExecutionStatusEnum;

/**
 * 节点日志执行结果
 */
public class RuleStep {

    private String stepName;
    private DataReviewRuleTypeEnum ruleTypeEnum;
    private ExecutionStatusEnum statusEnum;

    public RuleStep(String stepName, DataReviewRuleTypeEnum ruleTypeEnum, ExecutionStatusEnum statusEnum) {
        this.stepName = stepName;
        this.ruleTypeEnum = ruleTypeEnum;
        this.statusEnum = statusEnum;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public DataReviewRuleTypeEnum getRuleTypeEnum() {
        return ruleTypeEnum;
    }

    public void setRuleTypeEnum(DataReviewRuleTypeEnum ruleTypeEnum) {
        this.ruleTypeEnum = ruleTypeEnum;
    }

    public ExecutionStatusEnum getStatusEnum() {
        return statusEnum;
    }

    public void setStatusEnum(ExecutionStatusEnum statusEnum) {
        this.statusEnum = statusEnum;
    }

}
