package kd.fi.pa.engine.service;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * Base of the engine services. A service that runs an execution log synchronously overrides
 * work(ExecutionLogDTO); the task service takes a task instance as well and offers its own work
 * methods, so calling this one on it is refused.
 */
public abstract class AbstractEngineService {

    public void work(ExecutionLogDTO executionLogDTO) {
        // Default refusal; a subclass without an override, like the task service, throws here.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not run an execution log without a task instance");
    }
}
