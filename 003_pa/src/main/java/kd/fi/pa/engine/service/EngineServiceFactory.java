package kd.fi.pa.engine.service;

/**
 * Hands out the engine services. They keep no state between calls, so one instance of each serves
 * every caller.
 */
public class EngineServiceFactory {

    /**
     * Created when the class loads and shared by all callers, so neither service may keep per-call
     * state in fields.
     */
    private static final ExecuteEngineService EXECUTE_ENGINE_SERVICE = new ExecuteEngineService();

    private static final TaskExecuteEngineService TASK_EXECUTE_ENGINE_SERVICE = new TaskExecuteEngineService();

    private EngineServiceFactory() {
    }

    /**
     * Synchronous service: adjustment, single write-off and amortization run in the caller's
     * thread.
     */
    public static ExecuteEngineService getExecuteEngineService() {
        return EXECUTE_ENGINE_SERVICE;
    }

    /**
     * Task service: rule execution, adjustment and write-off run as background tasks whose
     * progress is polled by task key.
     */
    public static TaskExecuteEngineService getTaskExecuteEngineService() {
        return TASK_EXECUTE_ENGINE_SERVICE;
    }
}
