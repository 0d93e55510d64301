package kd.fi.pa.engine.task.status;

import java.io.Serializable;

/**
 * Progress of a task group as the execute forms poll it.
 * <ul>
 * <li>taskStatisticsPoints: [finished sub-tasks, all sub-tasks]</li>
 * <li>taskProcRecStatistics: [started, succeeded, waiting, failed] sub-tasks</li>
 * </ul>
 * taskEnd is set when the group ends, withError when the group itself failed, interrupt when sub-tasks
 * were left unrun after an error.
 */
public class IDataSimpleWorkTaskStatisticStatus implements Serializable {

    /**
     * The status may be serialized to reach the poller, so the id stays fixed.
     */
    private static final long serialVersionUID = 5153960813546542402L;

    private final int[] taskStatisticsPoints = new int[2];

    private final long[] taskProcRecStatistics = new long[4];

    private String statusMessage;

    private boolean taskEnd;

    private boolean withError;

    private boolean interrupt;

    /**
     * Resets every field, so the same object can track another run.
     */
    public synchronized void start(int subTaskCount) {
        taskStatisticsPoints[0] = 0;
        taskStatisticsPoints[1] = subTaskCount;
        for (int i = 0; i < taskProcRecStatistics.length; i++) {
            taskProcRecStatistics[i] = 0L;
        }
        statusMessage = null;
        taskEnd = false;
        withError = false;
        interrupt = false;
    }

    /**
     * Adds to the started, succeeded, waiting and failed counts; every outcome finishes a sub-task.
     */
    public synchronized void count(int started, int succeeded, int waiting, int failed) {
        // All methods are synchronized because the running task updates these counts while forms
        // poll them from other threads.
        taskProcRecStatistics[0] += started;
        taskProcRecStatistics[1] += succeeded;
        taskProcRecStatistics[2] += waiting;
        taskProcRecStatistics[3] += failed;
        // Started does not advance the finished point. For example, count(3, 0, 0, 0) and then
        // count(0, 2, 0, 1) give [3, 2, 0, 1] and points [3, total].
        taskStatisticsPoints[0] += succeeded + waiting + failed;
    }

    public synchronized void end(String message) {
        statusMessage = message;
        taskEnd = true;
    }

    /**
     * An error also ends the task, so isTaskEnd is true on both paths.
     */
    public synchronized void error(String message) {
        statusMessage = message;
        withError = true;
        taskEnd = true;
    }

    /**
     * Does not end the task. end or error must still be called.
     */
    public synchronized void interrupt() {
        interrupt = true;
    }

    public synchronized int[] getTaskStatisticsPoints() {
        // Copies, so callers get a snapshot they cannot change.
        return taskStatisticsPoints.clone();
    }

    public synchronized long[] getTaskProcRecStatistics() {
        return taskProcRecStatistics.clone();
    }

    public synchronized String getStatusMessage() {
        return statusMessage;
    }

    public synchronized boolean isTaskEnd() {
        return taskEnd;
    }

    public synchronized boolean isWithError() {
        return withError;
    }

    public synchronized boolean isInterrupt() {
        return interrupt;
    }
}
