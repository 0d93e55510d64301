/*
 * Records one rule's run within an execution log. It holds the id of the log it belongs to, the
 * rule and its business rule, and the step name and summary flag. It also holds status, execution
 * time, elapsed time, remark, send-rate data, the fasindex id, per-organization rates, and the
 * rule-task and sumCal-task index, UUID and name. Its fields largely match ExecutionLogEntryDTO,
 * adding id, status, execution time, elapsed time and remark and having no fasindexNumber. Values
 * come from the sixteen-argument constructor or from setters, and toString renders most of them
 * into a single line of text.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.common.enums.SendRateTypeEnum;

public class RuleExecutionLogDTO implements Serializable {

    /**
     * Fixed so serialized records keep a stable class identity; changing it breaks deserializing
     * objects written under the old value.
     */
    private static final long serialVersionUID = 5910108441608532089L;

    /**
     * 规则执行日记-无父
     */
    private Long id;

    /**
     * 规则执行日记id
     */
    private Long executionLogId;

    /**
     * 步骤名称
     */
    private String stepName;

    /**
     * 规则执行类名,标识执行该规则的Spi
     */
    private String ruleType;

    /**
     * 规则id
     */
    private Long ruleId;

    /**
     * 所属取数业务规则
     */
    private Long businessRuleId;

    /**
     * 是否汇总主体
     */
    private boolean isSummary;

    /**
     * 执行状态
     */
    private PASyncLogStatusEnum executionStatus;

    /**
     * 规则执行时间(步骤执行日期)
     */
    private Date executionTime;

    /**
     * 执行耗时
     */
    private Long detailTime;

    /**
     * 备注
     */
    private String remark;

    /**
     * 每步骤发送速率
     */
    private BigDecimal sendRate;

    /**
     * Both task indexes are primitives, so a record built with the no-argument constructor reads 0
     * for them, not null.
     */
    private int ruleTaskIndex;
    private int sumCalTaskIndex;
    private String ruleTaskUUID;
    private String ruleTaskName;
    private String sumCalTaskUUID;
    private String sumCalTaskName;

    /**
     * Neither constructor sets these three fields; they start as null and are filled only through
     * their setters.
     */
    private SendRateTypeEnum sendRateType;
    private Long fasindexId;
    private Map<Long,BigDecimal> orgToSendRate;

    /**
     * Leaves every field at its default, so callers must set at least the fields later code reads.
     */
    public RuleExecutionLogDTO() {
    }

    /**
     * Sets sixteen fields in parameter order and leaves id, remark, sendRateType, fasindexId and
     * orgToSendRate null, so a record built here has no id until setId is called. The last four
     * parameters are all String, so swapping ruleTaskUUID, ruleTaskName, sumCalTaskUUID or
     * sumCalTaskName at a call site still compiles.
     */
    public RuleExecutionLogDTO(Long executionLogId, String stepName, String ruleType, Long ruleId, Long businessRuleId, boolean isSummary, PASyncLogStatusEnum executionStatus, Date executionTime, Long detailTime,
                               BigDecimal sendRate, int ruleTaskIndex, int sumCalTaskIndex, String ruleTaskUUID,
                               String ruleTaskName, String sumCalTaskUUID, String sumCalTaskName) {
        this.executionLogId = executionLogId;
        this.stepName = stepName;
        this.ruleType = ruleType;
        this.ruleId = ruleId;
        this.businessRuleId = businessRuleId;
        this.isSummary = isSummary;
        this.executionStatus = executionStatus;
        this.executionTime = executionTime;
        this.detailTime = detailTime;
        this.sendRate = sendRate;
        this.ruleTaskIndex = ruleTaskIndex;
        this.sumCalTaskIndex = sumCalTaskIndex;
        this.ruleTaskUUID = ruleTaskUUID;
        this.ruleTaskName = ruleTaskName;
        this.sumCalTaskUUID = sumCalTaskUUID;
        this.sumCalTaskName = sumCalTaskName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExecutionLogId() {
        return executionLogId;
    }

    public void setExecutionLogId(Long executionLogId) {
        this.executionLogId = executionLogId;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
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

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    /**
     * Under JavaBeans naming this getter and setSummary form a property named summary.
     */
    public boolean isSummary() {
        return isSummary;
    }

    public void setSummary(boolean summary) {
        isSummary = summary;
    }

    public PASyncLogStatusEnum getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(PASyncLogStatusEnum executionStatus) {
        this.executionStatus = executionStatus;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        this.executionTime = executionTime;
    }

    public Long getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(Long detailTime) {
        this.detailTime = detailTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public int getSumCalTaskIndex() {
        return sumCalTaskIndex;
    }

    public void setSumCalTaskIndex(int sumCalTaskIndex) {
        this.sumCalTaskIndex = sumCalTaskIndex;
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
     * Returns the stored map itself, so changes through the result alter this record.
     */
    public Map<Long, BigDecimal> getOrgToSendRate() {
        return orgToSendRate;
    }

    public void setOrgToSendRate(Map<Long, BigDecimal> orgToSendRate) {
        this.orgToSendRate = orgToSendRate;
    }

    /**
     * Lists fields in declaration order except sendRateType, fasindexId and orgToSendRate, which
     * are not printed. String fields are wrapped in single quotes and executionStatus and
     * executionTime appear through their own toString.
     */
    @Override
    public String toString() {
        // StringBuilder.append writes the text null for a null value, so unset fields never throw.
        // An empty record renders as id=null, stepName='null', isSummary=false, ruleTaskIndex=0
        // and so on.
        return new StringBuilder()
                .append("RuleExecutionLogDTO{")
                .append("id=").append(id)
                .append(", executionLogId=").append(executionLogId)
                .append(", stepName='").append(stepName).append('\'')
                .append(", ruleType='").append(ruleType).append('\'')
                .append(", ruleId=").append(ruleId)
                .append(", businessRuleId=").append(businessRuleId)
                .append(", isSummary=").append(isSummary)
                .append(", executionStatus=").append(executionStatus)
                .append(", executionTime=").append(executionTime)
                .append(", detailTime=").append(detailTime)
                .append(", remark='").append(remark).append('\'')
                .append(", sendRate=").append(sendRate)
                .append(", ruleTaskIndex=").append(ruleTaskIndex)
                .append(", sumCalTaskIndex=").append(sumCalTaskIndex)
                .append(", ruleTaskUUID='").append(ruleTaskUUID).append('\'')
                .append(", ruleTaskName='").append(ruleTaskName).append('\'')
                .append(", sumCalTaskUUID='").append(sumCalTaskUUID).append('\'')
                .append(", sumCalTaskName='").append(sumCalTaskName).append('\'')
                .append('}').toString();
    }
}
