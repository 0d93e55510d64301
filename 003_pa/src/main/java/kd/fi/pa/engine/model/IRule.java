package kd.fi.pa.engine.model;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * A rule model of the engine. The instance handed out by RuleServiceFactory is a prototype:
 * createModel builds a new, filled rule and leaves the prototype unchanged.
 */
public interface IRule {

    /**
     * Builds the rule from the record with the given id.
     */
    IRule createModel(Long id);

    /**
     * Builds the rule from the parameters of an execution log.
     */
    IRule createModel(ExecutionLogDTO executionLog);
}
