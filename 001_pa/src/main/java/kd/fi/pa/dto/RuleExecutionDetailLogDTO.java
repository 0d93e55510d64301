package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Rows produced by one rule step (pa_ruleexecdetail): each source row id maps to the ids of the
 * rows generated from it.
 */
public class RuleExecutionDetailLogDTO implements Serializable {

    private static final long serialVersionUID = -6254187315932750218L;

    private final Long executionLogId;

    private final Long ruleExecutionLogId;

    /**
     * The map is kept as passed. A source row that produced several rows keeps all their ids in
     * its list.
     */
    private final Map<Long, List<Long>> sourceAndTargetMapping;

    public RuleExecutionDetailLogDTO(Long executionLogId, Long ruleExecutionLogId,
                                     Map<Long, List<Long>> sourceAndTargetMapping) {
        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.sourceAndTargetMapping = sourceAndTargetMapping;
    }

    public Long getExecutionLogId() {
        return executionLogId;
    }

    public Long getRuleExecutionLogId() {
        return ruleExecutionLogId;
    }

    public Map<Long, List<Long>> getSourceAndTargetMapping() {
        return sourceAndTargetMapping;
    }
}
