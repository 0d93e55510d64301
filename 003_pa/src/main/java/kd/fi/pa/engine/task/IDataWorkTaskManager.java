package kd.fi.pa.engine.task;

import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;

/**
 * Runs work tasks in the background and answers progress queries by task key.
 */
public interface IDataWorkTaskManager {

    static IDataWorkTaskManager getInstance() {
        // Callers get the manager here without naming PAWorkTaskManager, the implementation behind
        // it.
        return PAWorkTaskManager.getInstance();
    }

    /**
     * Starts the task in a worker thread and remembers it under its task key.
     */
    void submit(IDataWorkTask<?> workTask);

    /**
     * Runs plain background work in a worker thread.
     */
    void execute(Runnable runnable);

    /**
     * Progress of the task group submitted under the key; null when no such group is known.
     */
    IDataSimpleWorkTaskStatisticStatus getTaskStatisticStatus(String taskKey);
}
