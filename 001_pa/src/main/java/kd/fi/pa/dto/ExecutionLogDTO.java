/*
 * Holds the state of one data-fetch run as a mutable, serializable bean. It records what drives
 * the run: the analysis system and model, the organizations, the period or date range, and the
 * plan and rule. It also records how the run went, through its status, timing and remark, plus the
 * list of ExecutionLogEntryDTO rows for the rules it executes. Every accessor reads or writes its
 * field directly, so nothing here validates, defaults or copies a value. Callers must fill in the
 * fields they need before passing the object on. Lists, the map and the orgIds array are shared by
 * reference between this object and whoever set or read them.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.enums.ExecutionModeEnum;

public class ExecutionLogDTO implements Serializable {

    /**
     * Fixed so that serialized instances keep a stable class identity; changing it makes objects
     * serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -7599646378082215732L;

    /**
     * 取数日记ID
     */
    private Long id;

    /**
     * 取数数据源ID(来源表ID)集合
     */
    private List<Long> businessIdList;

    /**
     * 取数使用的分析体系
     */
    private Long analysisSystem;

    /**
     * 取数使用的分析模型
     */
    private Long analysisModel;

    /**
     * 组织字段
     */
    @Deprecated
    private Long orgField;

    /**
     * 取数指定的组织
     */
    private Long[] orgIds;

    /**
     * 取数方式
     */
    private ExecutionModeEnum executionMode;

    /**
     * 取数起始期间
     */
    private Long startPeriod;

    /**
     * 取数开始日期
     */
    private Date startDate;

    /**
     * 取数结束日期
     */
    private Date endDate;

    /**
     * 取数方案
     */
    private Long businessPlan;

    /**
     * 取数业务规则
     */
    private Long businessRule;

    /**
     * 科目分录的条件过滤字段
     */
    private String itemClassTypeField;

    /**
     * 执行时间
     */
    private Date executionTime;

    /**
     * 执行耗时
     */
    @Deprecated
    private Long detailTime;

    /**
     * 执行状态
     */
    private PASyncLogStatusEnum executionStatus;

    /**
     * 执行类型
     */
    private String executionType;

    /**
     * 备注
     */
    private String remark;

    /**
     * 执行的规则条目
     */
    private List<ExecutionLogEntryDTO> entry;

    /**
     * Maps each Long key to a set of Long ids and has no initial value, so getAccountMap returns
     * null until setAccountMap is called. Serializing this object also serializes the map and its
     * sets, so they must be serializable implementations.
     */
    private Map<Long, Set<Long>> accountMap;

    /**
     * 取数日记ID
     */
    private Long editLogId;

    /**
     * 当前正在执行的取数业务规则id
     */
    private Long currentRowBusinessRuleId;
    /**
     * 按对冲单元取数，写入对冲单元金额时,正反方向 D借  C 贷
     */
    private char writeOffType;

    /**
     * 本次执行是否需要加锁
     */
    private Boolean needLock;

    /**
     * These fields have no initial value: the Long fields start as null, taskInstRegistered and
     * includeMultiOrgShare as false, and taskCount as 0. A caller reading them before any setter
     * therefore cannot tell an unset value from a real false or zero.
     */
    private Long logRuleEntryId;
    private Long taskInstRequestId;
    private boolean taskInstRegistered;
    private int taskCount;
    private boolean includeMultiOrgShare;

    /**
     * The explicit null is the same as the default for a Long field, so it does not change
     * behaviour.
     */
    private Long processNodeLogId = null;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing ids through the result
     * changes this log's sources.
     */
    public List<Long> getBusinessIdList() {
        return businessIdList;
    }

    public void setBusinessIdList(List<Long> businessIdList) {
        this.businessIdList = businessIdList;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getAnalysisSystem() {
        return analysisSystem;
    }

    public void setAnalysisSystem(Long analysisSystem) {
        this.analysisSystem = analysisSystem;
    }

    public Long getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(Long analysisModel) {
        this.analysisModel = analysisModel;
    }

    /**
     * Both accessors carry the deprecation along with the field, so compiling callers get
     * warnings, but reads and writes still work as plain field access.
     */
    @Deprecated
    public Long getOrgField() {
        return orgField;
    }

    @Deprecated
    public void setOrgField(Long orgField) {
        this.orgField = orgField;
    }

    public ExecutionModeEnum getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionModeEnum executionMode) {
        this.executionMode = executionMode;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Long getBusinessPlan() {
        return businessPlan;
    }

    public void setBusinessPlan(Long businessPlan) {
        this.businessPlan = businessPlan;
    }

    public Long getBusinessRule() {
        return businessRule;
    }

    public void setBusinessRule(Long businessRule) {
        this.businessRule = businessRule;
    }

    public String getItemClassTypeField() {
        return itemClassTypeField;
    }

    public void setItemClassTypeField(String itemClassTypeField) {
        this.itemClassTypeField = itemClassTypeField;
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

    public PASyncLogStatusEnum getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(PASyncLogStatusEnum executionStatus) {
        this.executionStatus = executionStatus;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the live list of rule entries, which is null until setEntry is called; changes made
     * through it are seen by every holder of this object.
     */
    public List<ExecutionLogEntryDTO> getEntry() {
        return entry;
    }

    public void setEntry(List<ExecutionLogEntryDTO> entry) {
        this.entry = entry;
    }

    /**
     * Returns the stored map itself, so changing the result or one of its sets changes this
     * object's state.
     */
    public Map<Long, Set<Long>> getAccountMap() {
        return accountMap;
    }

    public void setAccountMap(Map<Long, Set<Long>> accountMap) {
        this.accountMap = accountMap;
    }

    public Long getEditLogId() {
        return editLogId;
    }

    public void setEditLogId(Long editLogId) {
        this.editLogId = editLogId;
    }

    public Long getCurrentRowBusinessRuleId() {
        return currentRowBusinessRuleId;
    }

    public void setCurrentRowBusinessRuleId(Long currentRowBusinessRuleId) {
        this.currentRowBusinessRuleId = currentRowBusinessRuleId;
    }

    /**
     * Until setWriteOffType is called this returns the char value 0, which is neither 'D' nor 'C',
     * so a switch over those two letters reaches its default branch for an unset value.
     */
    public char getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(char writeOffType) {
        this.writeOffType = writeOffType;
    }

    /**
     * Returns the boxed value, which is null until set; a caller that unboxes it, as in if
     * (dto.getNeedLock()), throws NullPointerException in that case.
     */
    public Boolean getNeedLock() {
        return needLock;
    }

    public void setNeedLock(Boolean needLock) {
        this.needLock = needLock;
    }

    public Long getLogRuleEntryId() {
        return logRuleEntryId;
    }

    public void setLogRuleEntryId(Long logRuleEntryId) {
        this.logRuleEntryId = logRuleEntryId;
    }

    public Long getTaskInstRequestId() {
        return taskInstRequestId;
    }

    public void setTaskInstRequestId(Long taskInstRequestId) {
        this.taskInstRequestId = taskInstRequestId;
    }

    public boolean isTaskInstRegistered() {
        return taskInstRegistered;
    }

    public void setTaskInstRegistered(boolean taskInstRegistered) {
        this.taskInstRegistered = taskInstRegistered;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    /**
     * Returns the array itself, so writing into an element changes the organizations this log
     * holds; setOrgIds likewise keeps the caller's array rather than a copy.
     */
    public Long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Long[] orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isIncludeMultiOrgShare() {
        return includeMultiOrgShare;
    }

    public void setIncludeMultiOrgShare(boolean includeMultiOrgShare) {
        this.includeMultiOrgShare = includeMultiOrgShare;
    }

    public Long getProcessNodeLogId() {
        return processNodeLogId;
    }

    public void setProcessNodeLogId(Long processNodeLogId) {
        this.processNodeLogId = processNodeLogId;
    }
}
