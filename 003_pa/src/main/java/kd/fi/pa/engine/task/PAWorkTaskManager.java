/*
 * A singleton holding one cached thread pool and an insertion-ordered map from string key to task.
 * The map is shared between threads under its own lock. submit registers a task before queuing it,
 * so a poll made right after submit finds it. getTaskStatisticStatus reads the map, and only
 * sequence task groups yield a status.
 */
package kd.fi.pa.engine.task;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;

/**
 * The task manager of the application: one worker pool for all background work, and a register
 * of the most recent submitted tasks so their progress can be polled by key.
 */
public class PAWorkTaskManager implements IDataWorkTaskManager {

    private static final Log logger = LogFactory.getLog(PAWorkTaskManager.class);

    private static final PAWorkTaskManager INSTANCE = new PAWorkTaskManager();

    /**
     * How many submitted tasks stay queryable; the oldest is forgotten first.
     */
    private static final int MAX_KEPT_TASKS = 256;

    /**
     * submit and execute both queue onto this one pool.
     */
    private final ThreadPool threadPool = ThreadPools.newCachedThreadPool("PAWorkTaskManager");

    /**
     * With accessOrder false the order is insertion order, so removeEldestEntry drops the
     * first-submitted task once a put brings the size to 257, and lookups do not refresh an entry.
     * Every access goes through synchronized (taskMap) because LinkedHashMap is not thread safe.
     */
    private final Map<String, IDataWorkTask<?>> taskMap = new LinkedHashMap<String, IDataWorkTask<?>>(16, 0.75f, false) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, IDataWorkTask<?>> eldest) {
            return size() > MAX_KEPT_TASKS;
        }
    };

    private PAWorkTaskManager() {
    }

    public static PAWorkTaskManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void submit(IDataWorkTask<?> workTask) {
        // The key is turned into a string so String lookups match. A key submitted again replaces
        // the earlier task but keeps its original place in the eviction order.
        String taskKey = String.valueOf(workTask.getTaskKey());
        synchronized (taskMap) {
            taskMap.put(taskKey, workTask);
        }
        logger.info("[FI-PA] PAWorkTaskManager submit task " + taskKey);
        // Runtime failures and errors are logged with the task key and rethrown, so the pool still
        // sees them.
        threadPool.submit(() -> {
            try {
                return workTask.call();
            } catch (RuntimeException | Error e) {
                logger.error("[FI-PA] PAWorkTaskManager task " + taskKey + " failed", e);
                throw e;
            }
        });
    }

    @Override
    public void execute(Runnable runnable) {
        // Wrapped as a Callable returning null so plain work gets the same log-and-rethrow
        // handling as tasks.
        threadPool.submit(() -> {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                logger.error("[FI-PA] PAWorkTaskManager work failed", e);
                throw e;
            }
            return null;
        });
    }

    @Override
    public IDataSimpleWorkTaskStatisticStatus getTaskStatisticStatus(String taskKey) {
        IDataWorkTask<?> workTask;
        synchronized (taskMap) {
            workTask = taskMap.get(taskKey);
        }
        // Unknown or evicted keys, and tasks that are not sequence groups, give null, since
        // instanceof is false for null.
        if (workTask instanceof AbstractBusinessSequenceTaskGroup) {
            return ((AbstractBusinessSequenceTaskGroup) workTask).getStatisticStatus();
        }
        return null;
    }
}
