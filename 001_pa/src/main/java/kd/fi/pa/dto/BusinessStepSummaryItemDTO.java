/*
 * Plain bean for one step of a business rule in a summary list: rule id, step id and name, rule
 * type, a summary flag and a row-enabled flag. All fields are boxed and start null, so readers
 * must check for null before unboxing a Boolean or Long.
 */
package kd.fi.pa.dto;

import kd.fi.pa.enums.DataReviewRuleTypeEnum;

public class BusinessStepSummaryItemDTO {

    private Long businessRuleId;

    private Long stepId;

    private String stepName;

    private DataReviewRuleTypeEnum ruleTypeEnum;

    private Boolean isSummary;

    private Boolean rowEnable;

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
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

    /**
     * The getter and setter drop the "is" of the field name, so bean tools see the property as
     * "summary".
     */
    public Boolean getSummary() {
        return isSummary;
    }

    public void setSummary(Boolean summary) {
        isSummary = summary;
    }

    public Boolean getRowEnable() {
        return rowEnable;
    }

    public void setRowEnable(Boolean rowEnable) {
        this.rowEnable = rowEnable;
    }
}
