/*
 * Immutable record of one step of an execution: every field is final, set once by the constructor,
 * and only getters are exposed. The status is a PASyncLogStatusEnum value whose getCodeString
 * gives the stored code, such as "9" for FAILURE.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;

/**
 * One step row of the execution result (pa_executionlog.entryentity).
 */
public class ExecutionResultEntryDTO implements Serializable {

    private static final long serialVersionUID = 2208471903316528412L;

    private final Long businessRuleId;

    private final Long ruleId;

    private final String stepName;

    private final Date executeTime;

    private final PASyncLogStatusEnum executionStatus;

    /**
     * Stores the arguments as given, with no checks, so null ids, time or status pass through
     * unchanged.
     */
    public ExecutionResultEntryDTO(Long businessRuleId, Long ruleId, String stepName, Date executeTime,
                                   PASyncLogStatusEnum executionStatus) {
        this.businessRuleId = businessRuleId;
        this.ruleId = ruleId;
        this.stepName = stepName;
        this.executeTime = executeTime;
        this.executionStatus = executionStatus;
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public String getStepName() {
        return stepName;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public PASyncLogStatusEnum getExecutionStatus() {
        return executionStatus;
    }
}
