package kd.fi.pa.formplugin.execute;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;

/**
 * Execute form that follows a submitted work task on its progress bar. The subclass caches the
 * key of the submitted task under "syncTaskId" and starts the bar; each tick reads the task's
 * statistics and the subclass turns them into a percent (and its own status text). The run is over
 * when the task has ended or the percent is negative (a failed or interrupted run); both stop the
 * bar. All sub-tasks counted while the group has not ended yet is not the end.
 */
public abstract class SupportProcessExecuteFromPlugin extends DefaultExecuteFormPlugin implements ProgresssListener {

    /**
     * The key stays cached while a run is followed and is removed once the run is over, so later
     * ticks return early.
     */
    private static final String CACHE_TASK_KEY = "syncTaskId";

    private static final String PROGRESS_BAR = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getControl(PROGRESS_BAR);
        // A form without this control never registers the listener, so onProgress is never called
        // for it.
        if (bar != null) {
            bar.addProgressListener(this);
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        IPageCache pageCache = this.getPageCache();
        String taskKey = pageCache.get(CACHE_TASK_KEY);
        // Nothing was submitted yet, or the run already ended and the key was removed; the bar is
        // left as it is.
        if (StringUtils.isEmpty(taskKey)) {
            return;
        }
        IDataSimpleWorkTaskStatisticStatus status = IDataWorkTaskManager.getInstance().getTaskStatisticStatus(taskKey);
        // Read before the subclass does, so an end that comes in between is shown on the next tick.
        boolean taskEnd = status != null && status.isTaskEnd();
        double percent = getTaskPercent(status);
        if (percent < 0.0D || taskEnd) {
            // A failed run also shows as full, so the bar never stops part way.
            evt.setProgress(100);
            ProgressBar bar = this.getControl(PROGRESS_BAR);
            // Stops the ticks, so this branch runs once per run.
            bar.stop();
            // The run is over; later ticks no longer poll it.
            pageCache.remove(CACHE_TASK_KEY);
        } else {
            // NaN (a task group without sub-tasks yet) shows as 0.
            evt.setProgress((int) percent);
        }
    }

    /**
     * Percent done of the task from its statistics (null while the task is not known yet): 0 to
     * 100, or negative when the run failed.
     */
    protected abstract double getTaskPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus);
}
