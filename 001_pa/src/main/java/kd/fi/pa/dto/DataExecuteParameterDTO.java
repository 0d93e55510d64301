package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Defaults of the home card for the current user: analysis system, model, period and orgs.
 */
public class DataExecuteParameterDTO implements Serializable {

    private static final long serialVersionUID = -872265139024481176L;

    /**
     * All fields start null; a default is present only once its setter has been called.
     */
    private Long systemId;

    private Long modelId;

    /**
     * Entity of the period base data, for example bd_period.
     */
    private String periodNumber;

    /**
     * This is a period id, read against the entity named by periodNumber.
     */
    private Long period;

    private List<Long> orgIds;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        // The list passed is kept as is, so the caller's later changes to it show here.
        this.orgIds = orgIds;
    }
}
