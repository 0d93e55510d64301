/* Stand-in for the host class kd.bos.threads.ThreadPool: a named executor; each task runs with the submitter's request context. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext ctx = RequestContext.get();
        return executor.submit(() -> {
            RequestContext.set(ctx);
            return task.call();
        });
    }

    public void execute(Runnable task) {
        RequestContext ctx = RequestContext.get();
        executor.execute(() -> {
            RequestContext.set(ctx);
            task.run();
        });
    }
}
