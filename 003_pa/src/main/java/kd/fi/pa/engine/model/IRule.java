package kd.fi.pa.engine.model;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * A rule model of the engine. The instance handed out by RuleServiceFactory is a prototype:
 * createModel builds a new, filled rule and leaves the prototype unchanged.
 */
public interface IRule {

    /**
     * Builds the rule from the record with the given id; the result is typed as the caller needs
     * (e.g. GenerateRule), so asking for the wrong rule type fails with a ClassCastException.
     */
    <T extends IRule> T createModel(Long id);

    /**
     * Builds the rule from the parameters of an execution log.
     */
    <T extends IRule> T createModel(ExecutionLogDTO executionLog);
}
