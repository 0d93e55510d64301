/*
 * Describes one rule step inside an execution log: which rule runs, its step name and the business
 * rule it belongs to. It also records whether it is a summary step, its send rate and rate type,
 * the fasindex id and number, and per-organization send rates. It carries index, UUID and name
 * values for the rule task and the sumCal task as well. Instances are built either empty or
 * through the nine-argument constructor and then completed by setters; no method here checks or
 * derives a value.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.fi.pa.common.enums.SendRateTypeEnum;

public class ExecutionLogEntryDTO implements Serializable {

    /**
     * Kept fixed so serialized entries stay readable; changing it makes entries serialized under
     * the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1761609213580129847L;

    /**
     * 规则类型
     */
    private String ruleType;

    /**
     * 规则ID
     */
    private Long ruleId;

    /**
     * 规则步骤名称
     */
    private String stepName;

    /**
     * 规则所属业务规则
     */
    private Long belongBusinessRuleId;

    /**
     * 是否是汇总规则
     */
    private boolean isSummary;

    /**
     * 每步骤发送速率
     */
    private BigDecimal sendRate;

    /**
     * Neither constructor sets these. The two int indexes start at 0 and the UUID and name strings
     * at null until their setters run, so an index of 0 may mean either unset or a real position
     * 0.
     */
    private int ruleTaskIndex;
    private String ruleTaskUUID;
    private String ruleTaskName;
    private int sumCalTaskIndex;
    private String sumCalTaskUUID;
    private String sumCalTaskName;

    private SendRateTypeEnum sendRateType;
    private Long fasindexId;
    private String fasindexNumber;
    private Map<Long,BigDecimal> orgToSendRate;

    /**
     * Assigns nine fields from its arguments in an order unrelated to the parameter list, which
     * has no effect because each assignment is independent. The task index, UUID and name fields
     * and orgToSendRate keep their defaults and need separate setter calls.
     */
    public ExecutionLogEntryDTO(String ruleType, Long ruleId, String stepName, Long belongBusinessRuleId, boolean isSummary, BigDecimal sendRate, SendRateTypeEnum sendRateType ,Long fasindexId, String fasindexNumber) {
        this.ruleType = ruleType;
        this.ruleId = ruleId;
        this.belongBusinessRuleId = belongBusinessRuleId;
        this.isSummary = isSummary;
        this.stepName = stepName;
        this.sendRate = sendRate;
        this.sendRateType = sendRateType;
        this.fasindexId = fasindexId;
        this.fasindexNumber = fasindexNumber;
    }

    /**
     * Leaves every field at its default (null, false or 0) for callers that fill the entry through
     * setters.
     */
    public ExecutionLogEntryDTO() {

    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public Long getBelongBusinessRuleId() {
        return belongBusinessRuleId;
    }

    public void setBelongBusinessRuleId(Long belongBusinessRuleId) {
        this.belongBusinessRuleId = belongBusinessRuleId;
    }

    /**
     * Because the field is named isSummary, JavaBeans naming turns this getter and setSummary into
     * a property called summary, not isSummary.
     */
    public boolean isSummary() {
        return isSummary;
    }

    public void setSummary(boolean summary) {
        isSummary = summary;
    }

    public BigDecimal getSendRate() {
        return sendRate;
    }

    public void setSendRate(BigDecimal sendRate) {
        this.sendRate = sendRate;
    }

    public int getRuleTaskIndex() {
        return ruleTaskIndex;
    }

    public void setRuleTaskIndex(int ruleTaskIndex) {
        this.ruleTaskIndex = ruleTaskIndex;
    }

    public String getRuleTaskUUID() {
        return ruleTaskUUID;
    }

    public void setRuleTaskUUID(String ruleTaskUUID) {
        this.ruleTaskUUID = ruleTaskUUID;
    }

    public String getRuleTaskName() {
        return ruleTaskName;
    }

    public void setRuleTaskName(String ruleTaskName) {
        this.ruleTaskName = ruleTaskName;
    }

    public int getSumCalTaskIndex() {
        return sumCalTaskIndex;
    }

    public void setSumCalTaskIndex(int sumCalTaskIndex) {
        this.sumCalTaskIndex = sumCalTaskIndex;
    }

    public String getSumCalTaskUUID() {
        return sumCalTaskUUID;
    }

    public void setSumCalTaskUUID(String sumCalTaskUUID) {
        this.sumCalTaskUUID = sumCalTaskUUID;
    }

    public String getSumCalTaskName() {
        return sumCalTaskName;
    }

    public void setSumCalTaskName(String sumCalTaskName) {
        this.sumCalTaskName = sumCalTaskName;
    }

    public SendRateTypeEnum getSendRateType() {
        return sendRateType;
    }

    public void setSendRateType(SendRateTypeEnum sendRateType) {
        this.sendRateType = sendRateType;
    }

    public Long getFasindexId() {
        return fasindexId;
    }

    public void setFasindexId(Long fasindexId) {
        this.fasindexId = fasindexId;
    }

    /**
     * Returns the stored map itself; it is null unless setOrgToSendRate was called, since no
     * constructor sets it.
     */
    public Map<Long, BigDecimal> getOrgToSendRate() {
        return orgToSendRate;
    }

    public void setOrgToSendRate(Map<Long, BigDecimal> orgToSendRate) {
        this.orgToSendRate = orgToSendRate;
    }

    public String getFasindexNumber() {
        return fasindexNumber;
    }

    public void setFasindexNumber(String fasindexNumber) {
        this.fasindexNumber = fasindexNumber;
    }
}
