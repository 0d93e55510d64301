package kd.fi.pa.engine.model;

import java.io.Serializable;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * Base of the rule models. A rule is built either from a record id or from an execution log;
 * each subclass overrides the way it is built, and asking for the other way is refused.
 */
public abstract class AbstractRule implements IRule, Serializable {

    private static final long serialVersionUID = -1402216392718012446L;

    @Override
    public <T extends IRule> T createModel(Long id) {
        // Default refusal; only a subclass that overrides this way of building accepts a record
        // id.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not built from a record id");
    }

    @Override
    public <T extends IRule> T createModel(ExecutionLogDTO executionLog) {
        // A rule overriding neither method, like AmortizeRule, cannot be built either way.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not built from an execution log");
    }
}
