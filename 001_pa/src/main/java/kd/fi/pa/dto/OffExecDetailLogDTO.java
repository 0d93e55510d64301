package kd.fi.pa.dto;

import java.io.Serializable;

/**
 * One source/target pair written by a write-off run (pa_offexecdetail): the row written off and
 * the reversing row.
 */
public class OffExecDetailLogDTO implements Serializable {

    private static final long serialVersionUID = 6409912178150738853L;

    private final Long id;

    /**
     * Unlike the adjustment pair, there is no run id; the pair is tied only to the execution log.
     */
    private final Long executionLogPk;

    private final Long sourcePk;

    private final Long targetPk;

    /**
     * A null id lets the save assign one.
     */
    public OffExecDetailLogDTO(Long id, Long executionLogPk, Long sourcePk, Long targetPk) {
        // A null id is kept as null here; filling it is left to the save.
        this.id = id;
        this.executionLogPk = executionLogPk;
        this.sourcePk = sourcePk;
        this.targetPk = targetPk;
    }

    public Long getId() {
        return id;
    }

    public Long getExecutionLogPk() {
        return executionLogPk;
    }

    public Long getSourcePk() {
        return sourcePk;
    }

    public Long getTargetPk() {
        return targetPk;
    }
}
