/*
 * Carries only the owning business rule of a generate step, as id and name; both start null and
 * are set separately, with no check that they match.
 */
package kd.fi.pa.review.dto;

/**
 * 按比例投放（生成）步骤的追溯信息: only the owning business rule.
 */
public class PAGenerateRuleInfoDTO {

    // 业务规则ID
    private Long businessRuleId;
    // 业务规则名称
    private String businessRuleName;

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public String getBusinessRuleName() {
        return businessRuleName;
    }

    public void setBusinessRuleName(String businessRuleName) {
        this.businessRuleName = businessRuleName;
    }
}
