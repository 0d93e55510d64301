package kd.fi.pa.dto;

import java.io.Serializable;

/**
 * One adjustment row of the execution result (pa_executionlog.adjustentry): the bill posted.
 */
public class ExecutionResultAdjustEntryDTO implements Serializable {

    private static final long serialVersionUID = -4811530187763214660L;

    /**
     * This is fixed at construction; a different bill needs a new row object.
     */
    private final Long adjustId;

    public ExecutionResultAdjustEntryDTO(Long adjustId) {
        this.adjustId = adjustId;
    }

    public Long getAdjustId() {
        return adjustId;
    }
}
