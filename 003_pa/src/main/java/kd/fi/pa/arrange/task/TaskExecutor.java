/*
 * Runnable node executor contract: validation passing by default, task registration, execution,
 * and completion, exception and pending callbacks.
 */
package kd.fi.pa.arrange.task;

public interface TaskExecutor extends Runnable{

    /**
     * 执行器主要方法
     */
    boolean exec();

    /**
     * 执行之前的检查
     */
    default boolean validate(){
        return true;
    };

    /**
     * 注册节点任务
     */
    boolean registerTask();

    void onComplete();

    void onException(String message);

    void onPending(String message);
}
