/*
 * Carries the log record of one adjustment run between the code that builds it and the code that
 * saves it. The seven-argument constructor sets every field it takes, and the six-argument one
 * passes it a null id. After construction only id and detailTime can change, through their
 * setters, so a record can be built before its id is known and completed later.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;

/**
 * One adjustment run (pa_adexeclog) inside an execution log: the adjustment bill it posts, its
 * status and timing.
 */
public class AdExecutionLogDTO implements Serializable {

    private static final long serialVersionUID = 3817120931844201937L;

    private Long id;

    /**
     * 执行日志id
     */
    private Long executionLogPk;

    /**
     * 调整单id
     */
    private Long adjustPk;

    /**
     * Held as the enum; PASyncLogStatusEnum.getCodeString gives the stored code, for example "2"
     * for SUCCESS.
     */
    private PASyncLogStatusEnum status;

    private Date executionTime;

    private Long detailTime;

    private String remark;

    private String remarkDetail;

    /**
     * Without an id; the id is assigned later, for example by PALogHelper.genExecutionAdjustLogId.
     */
    public AdExecutionLogDTO(Long executionLogPk, Long adjustPk, PASyncLogStatusEnum status, Date executionTime,
                             Long detailTime, String remark) {
        // Passes a null id so both constructors set the fields in one place; getId returns null
        // until setId is called.
        this(null, executionLogPk, adjustPk, status, executionTime, detailTime, remark);
    }

    public AdExecutionLogDTO(Long id, Long executionLogPk, Long adjustPk, PASyncLogStatusEnum status,
                             Date executionTime, Long detailTime, String remark) {
        this.id = id;
        this.executionLogPk = executionLogPk;
        this.adjustPk = adjustPk;
        this.status = status;
        this.executionTime = executionTime;
        this.detailTime = detailTime;
        this.remark = remark;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExecutionLogPk() {
        return executionLogPk;
    }

    public Long getAdjustPk() {
        return adjustPk;
    }

    public PASyncLogStatusEnum getStatus() {
        return status;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public Long getDetailTime() {
        return detailTime;
    }

    /**
     * Besides setId, the only setter, so detailTime can be filled in after the record is built.
     */
    public void setDetailTime(Long detailTime) {
        this.detailTime = detailTime;
    }

    public String getRemark() {
        return remark;
    }

    public String getRemarkDetail() {
        return remarkDetail;
    }
}
