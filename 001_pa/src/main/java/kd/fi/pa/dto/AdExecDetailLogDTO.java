package kd.fi.pa.dto;

import java.io.Serializable;

/**
 * One source/target pair written by an adjustment run (pa_adexecdetail): the bill row it came
 * from and the model row it produced.
 */
public class AdExecDetailLogDTO implements Serializable {

    /**
     * All fields are final, so a changed pair means a new object.
     */
    private static final long serialVersionUID = -2160873215405218337L;

    private final Long id;

    /**
     * This is the execution log the pair belongs to; adExecutionLogPk narrows it to one adjustment
     * run inside that log.
     */
    private final Long executionLogPk;

    private final Long adExecutionLogPk;

    private final Long sourcePk;

    private final Long targetPk;

    /**
     * A null id lets the save assign one.
     */
    public AdExecDetailLogDTO(Long id, Long executionLogPk, Long adExecutionLogPk, Long sourcePk, Long targetPk) {
        this.id = id;
        this.executionLogPk = executionLogPk;
        this.adExecutionLogPk = adExecutionLogPk;
        this.sourcePk = sourcePk;
        this.targetPk = targetPk;
    }

    public Long getId() {
        return id;
    }

    public Long getExecutionLogPk() {
        return executionLogPk;
    }

    public Long getAdExecutionLogPk() {
        return adExecutionLogPk;
    }

    public Long getSourcePk() {
        return sourcePk;
    }

    public Long getTargetPk() {
        return targetPk;
    }
}
