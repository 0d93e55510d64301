/*
 * Mutable holder of an execution's conditions, set through setters and read through getters. Each
 * field stays null until its setter is called.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Conditions of one execution: orgs, period and date range, as kept on the execution log.
 */
public class BusinessExecutionParamDTO implements Serializable {

    private static final long serialVersionUID = 1530728467212196544L;

    private Long org;

    /**
     * Declared as ArrayList, which implements Serializable, unlike the List interface.
     */
    private ArrayList<Long> orgIds;

    private Long period;

    /**
     * Read together with the exclusive endDate below.
     */
    private Date startDate;

    /**
     * Exclusive end of the date range.
     */
    private Date endDate;

    public void setOrg(Long org) {
        this.org = org;
    }

    public ArrayList<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(ArrayList<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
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
}
