package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * Runs its sub-tasks one after another in the calling thread and folds their results with the
 * result processor. Each sub-task is kept as (task, executed, terminated). Progress is kept in a
 * statistic status that the task manager hands to the polling forms.
 */
public abstract class AbstractBusinessSequenceTaskGroup extends IDataAbstractWorkTask<BusinessTaskResult> {

    /**
     * Entries are (task, executed, terminated); a changed entry is replaced by a new tuple, never
     * edited in place.
     */
    protected final List<ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean>> subTaskList = new ArrayList<>(8);

    protected final BusinessTaskResultProcessor processTaskResultFunc;

    protected final IDataSimpleWorkTaskStatisticStatus statisticStatus = new IDataSimpleWorkTaskStatisticStatus();

    /**
     * Set by terminateOnError; the sub-tasks after the current one are then not run.
     */
    private volatile boolean terminatedOnError;

    /**
     * -1 before the first sub-task runs, so terminateOnError called then terminates every
     * sub-task.
     */
    private int currentTaskIndex = -1;

    protected AbstractBusinessSequenceTaskGroup(Serializable taskKey, Serializable version,
                                                BusinessTaskResultProcessor processTaskResultFunc) {
        super(taskKey, version);
        this.processTaskResultFunc = processTaskResultFunc;
    }

    public void addSubTask(IDataWorkTask<BusinessTaskResult> subTask) {
        subTaskList.add(new ThreeValueTuple<>(subTask, Boolean.FALSE, Boolean.FALSE));
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        // The flag is read before each sub-task; set during one, it stops the group only from the
        // next one on.
        for (int i = 0; i < subTaskList.size() && !terminatedOnError; i++) {
            currentTaskIndex = i;
            ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo = subTaskList.get(i);
            executeSubTask(i, workTaskInfo);
            // Marked executed whether the sub-task succeeded or failed.
            subTaskList.set(i, new ThreeValueTuple<>(workTaskInfo.getKey(), Boolean.TRUE, Boolean.FALSE));
        }
        // The group result folds only the sub-tasks that ran; terminated ones fed nothing to the
        // processor.
        taskResult = processTaskResultFunc.getBasicResult();
        return taskResult;
    }

    /**
     * Runs one sub-task, feeds its result to the processor and counts the outcome. A failure does
     * not stop the group here; subclasses call terminateOnError for that.
     */
    protected void executeSubTask(int taskIndex, ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo) {
        IDataWorkTask<BusinessTaskResult> subWorkTask = workTaskInfo.getKey();
        // Passed before the run, so the sub-task's own errors also reach the group's listener.
        if (subWorkTask.getUpdateReference()) {
            updateSubTaskReference(subWorkTask);
        }
        // Counted as started before the call, so progress shows the sub-task while it runs.
        updateTaskStatistics(1, 0, 0, 0);
        BusinessTaskResult result;
        try {
            result = subWorkTask.call();
        } catch (RuntimeException ex) {
            // The thrown error becomes a failed result so the fold still sees it; onSubTaskError
            // already counted the failure, hence the early return.
            onSubTaskError(ex);
            result = BusinessTaskResult.failed(ex);
            processTaskResultFunc.processWorkTaskResult(taskIndex, subWorkTask, result);
            return;
        }
        processTaskResultFunc.processWorkTaskResult(taskIndex, subWorkTask, result);
        // A null result stays counted as started only; the processor ignores it too.
        if (result != null) {
            long code = result.getCode();
            if (code == BusinessTaskResult.FAIL_CODE) {
                updateTaskStatistics(0, 0, 0, 1);
            } else if (code == BusinessTaskResult.SUCCESS_TIPS_CODE) {
                updateTaskStatistics(0, 0, 1, 0);
            } else {
                // Any other code, SUCCESS_CODE included, counts as succeeded.
                updateTaskStatistics(0, 1, 0, 0);
            }
        }
    }

    /**
     * Hands the group's exception listener to the sub-task, so its errors are recorded here too.
     */
    protected void updateSubTaskReference(IDataWorkTask<BusinessTaskResult> subWorkTask) {
        if (exceptionListener != null) {
            subWorkTask.setExceptionListener(exceptionListener);
        }
    }

    /**
     * Counts a sub-task that threw as failed and reports the error.
     */
    protected void onSubTaskError(Throwable ex) {
        updateTaskStatistics(0, 0, 0, 1);
        onException(ex);
    }

    /**
     * Stops the group after the current sub-task: the remaining ones are terminated unrun and the
     * status is marked interrupted when there are any.
     */
    protected void terminateOnError() {
        terminatedOnError = true;
        // Starts after the current index, so the running sub-task is left to finish.
        for (int i = currentTaskIndex + 1; i < subTaskList.size(); i++) {
            IDataWorkTask<BusinessTaskResult> subTask = subTaskList.get(i).getKey();
            subTask.terminate();
            subTaskList.set(i, new ThreeValueTuple<>(subTask, Boolean.FALSE, Boolean.TRUE));
        }
        // Marked interrupted only when something was left unrun; terminating at the last sub-task
        // leaves the status as is.
        if (currentTaskIndex + 1 < subTaskList.size()) {
            statisticStatus.interrupt();
        }
    }

    protected void initTaskStatistics() {
        // The total is the sub-task count now; sub-tasks added later are not in it.
        statisticStatus.start(subTaskList.size());
    }

    /**
     * Adds to the counts of started, succeeded, waiting and failed sub-tasks.
     */
    protected void updateTaskStatistics(int started, int succeeded, int waiting, int failed) {
        statisticStatus.count(started, succeeded, waiting, failed);
    }

    protected void endTaskStatistics(String message) {
        statisticStatus.end(message);
    }

    protected void errorTaskStatistics(String message) {
        statisticStatus.error(message);
    }

    public IDataSimpleWorkTaskStatisticStatus getStatisticStatus() {
        return statisticStatus;
    }
}
