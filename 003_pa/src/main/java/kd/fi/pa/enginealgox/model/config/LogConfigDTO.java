/*
 * Holds the conditions of one execution log: org ids, period and start and end dates, loaded
 * through PALogHelper from the log id given at construction. The account id set and the rule
 * execution log id are never loaded and stay unset until callers set them. With a null id nothing
 * is loaded, and the condition fields stay null until a subclass passes a condition DTO to
 * initLogBasic.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.helper.PALogHelper;

public class LogConfigDTO extends AbstractConfigDTO{
    private static final long serialVersionUID = -4007542888924318414L;

    private final Long executionLogId;

    private ArrayList<Long> orgIds;

    private Long period;

    private Date startDate;

    private Date endDate;

    private Set<Long> accountIdSet;

    private long ruleExecutionLogId;


    /**
     * executionLogId is assigned before initConfig runs, because the lookup reads that field.
     */
    public LogConfigDTO(Long logId) {
        this.executionLogId = logId;
        if (logId != null) {
            initConfig();
        }
    }


    /**
     * Because this is final, subclasses cannot replace it; they can only override
     * initLogBasic(BusinessExecutionParamDTO).
     */
    @Override
    public final void initConfig() {
        this.initLogBasic();
    }

    private void initLogBasic() {
        BusinessExecutionParamDTO executionLogConditionDTO = PALogHelper.getExecutionLogCondition(executionLogId);

        this.initLogBasic(executionLogConditionDTO);
    }

    /**
     * When an id is given, this runs inside the constructor, so an override runs before the
     * subclass's own fields are initialised. A null DTO throws NullPointerException.
     */
    protected void initLogBasic(BusinessExecutionParamDTO executionLogConditionDTO) {
        this.orgIds = executionLogConditionDTO.getOrgIds();
        this.period = executionLogConditionDTO.getPeriod();
        this.startDate = executionLogConditionDTO.getStartDate();
        this.endDate = executionLogConditionDTO.getEndDate();
    }


    public Long getExecutionLogId() {
        return executionLogId;
    }

    public ArrayList<Long> getOrgIds() {
        return orgIds;
    }

    public Long getPeriod() {
        return period;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }


    public Set<Long> getAccountIdSet() {
        return accountIdSet;
    }

    public void setAccountIdSet(Set<Long> accountIdSet) {
        this.accountIdSet = accountIdSet;
    }

    public long getRuleExecutionLogId() {
        return ruleExecutionLogId;
    }

    public void setRuleExecutionLogId(long ruleExecutionLogId) {
        this.ruleExecutionLogId = ruleExecutionLogId;
    }
}
