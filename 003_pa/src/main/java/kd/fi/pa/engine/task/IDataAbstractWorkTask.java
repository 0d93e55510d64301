package kd.fi.pa.engine.task;

import java.io.Serializable;

/**
 * Base of the work tasks: runs initializeTaskJob and doTaskJob and reports every stage change
 * through updateTaskStageCode, which subclasses extend to write their logs.
 *
 * @param <R> result type
 */
public abstract class IDataAbstractWorkTask<R> implements IDataWorkTask<R> {

    protected final Serializable taskKey;

    protected R taskResult;

    protected ExceptionListener exceptionListener;

    /**
     * The last error seen by this task.
     */
    protected Throwable exception;

    /**
     * True by default, so a sequence group hands its listener to this task.
     */
    protected boolean updateReference = true;

    /**
     * Whether call() rethrows an error after onException; when false it rethrows only an error
     * that the listener did not handle, and returns taskResult after a handled one.
     */
    protected boolean throwException = true;

    /**
     * Volatile so a stage set by terminate in one thread is seen by call in another.
     */
    private volatile int taskStageCode = STAGE_NEW;

    protected IDataAbstractWorkTask(Serializable taskKey) {
        this(taskKey, null);
    }

    /**
     * The version is not kept: nothing reads it.
     */
    protected IDataAbstractWorkTask(Serializable taskKey, Serializable version) {
        this.taskKey = taskKey;
    }

    @Override
    public R call() {
        // A task terminated before it ran returns taskResult as it stands, null unless set,
        // without running.
        if (taskStageCode == STAGE_TERMINATED) {
            return taskResult;
        }
        try {
            initializeTaskJob();
            // An override of initializeTaskJob that skips super also skips the INITIALIZED stage.
            updateTaskStageCode(STAGE_RUNNING);
            taskResult = doTaskJob();
            updateTaskStageCode(STAGE_FINISHED);
        } catch (RuntimeException | Error e) {
            try {
                updateTaskStageCode(STAGE_FAILED);
            } catch (RuntimeException stageEx) {
                e.addSuppressed(stageEx);
            }
            boolean handled = onException(e);
            // Swallowed only when throwing is off and the listener handled it.
            if (throwException || !handled) {
                throw e;
            }
        }
        return taskResult;
    }

    public void initializeTaskJob() {
        updateTaskStageCode(STAGE_INITIALIZED);
    }

    protected abstract R doTaskJob();

    protected void updateTaskStageCode(int newStageCode) {
        this.taskStageCode = newStageCode;
    }

    /**
     * Keeps the error and asks the listener; without a listener the error is not handled.
     */
    protected boolean onException(Throwable exception) {
        this.exception = exception;
        return exceptionListener != null && exceptionListener.onError(exception);
    }

    @Override
    public void terminate() {
        // Only a task not yet running can be terminated; a running or ended task keeps its stage.
        if (taskStageCode == STAGE_NEW || taskStageCode == STAGE_INITIALIZED) {
            updateTaskStageCode(STAGE_TERMINATED);
        }
    }

    @Override
    public Serializable getTaskKey() {
        return taskKey;
    }

    @Override
    public boolean getUpdateReference() {
        return updateReference;
    }

    @Override
    public void setExceptionListener(ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{taskKey=" + taskKey + ", stage=" + taskStageCode + '}';
    }
}
