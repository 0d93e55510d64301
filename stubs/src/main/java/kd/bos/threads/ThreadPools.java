/* Stand-in for the host class kd.bos.threads.ThreadPools: named in-process thread pools (daemon threads). */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final Map<String, ThreadPool> ONCE = new ConcurrentHashMap<>();

    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(Executors.newCachedThreadPool(factory(name)));
    }

    /** Runs the task once on a thread of the pool of that name. */
    public static void executeOnce(String name, Runnable task) {
        ONCE.computeIfAbsent(name, ThreadPools::newCachedThreadPool).execute(task);
    }

    private static java.util.concurrent.ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
