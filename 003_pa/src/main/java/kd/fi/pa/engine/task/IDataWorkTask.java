package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * A unit of background work. Its stage code moves NEW -> INITIALIZED -> RUNNING -> FINISHED, or
 * to FAILED when it throws, or to TERMINATED when it is stopped before it runs.
 *
 * @param <R> result type
 */
public interface IDataWorkTask<R> extends Callable<R> {

    /**
     * FAILED (10) is above FINISHED (9), so a greater code does not mean further along; stages are
     * compared for equality only.
     */
    int STAGE_TERMINATED = -9;
    int STAGE_NEW = 0;
    int STAGE_INITIALIZED = 1;
    int STAGE_RUNNING = 2;
    int STAGE_FINISHED = 9;
    int STAGE_FAILED = 10;

    Serializable getTaskKey();

    /**
     * Whether a group running this task should hand it its own references (the exception
     * listener) before running it.
     */
    boolean getUpdateReference();

    void setExceptionListener(ExceptionListener exceptionListener);

    /**
     * Stops a task that has not started yet; it then ends in STAGE_TERMINATED without running.
     */
    void terminate();

    /**
     * Runs the task; errors are handed to onException and rethrown only when the task is set to
     * throw them.
     */
    @Override
    R call();

    /**
     * Receives the errors of a task; returns true when the error has been handled.
     */
    @FunctionalInterface
    interface ExceptionListener {
        /**
         * Returning false leaves the error unhandled, so call() rethrows it.
         */
        boolean onError(Throwable exception);
    }
}
