/*
 * Finishes a flow on the calling thread: exec runs validate, registerTask and run in turn, and run
 * records the node complete, marks the instance EXECUTE_SUCCESS, sends the success message and
 * starts the next unexecuted instance of the same batch.
 */
package kd.fi.pa.arrange.task;

import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrange.helper.MessageSendHelper;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;

/**
 * @description: 结束任务流节点，执行结束操作
 */
public class EndTaskExecutor extends AbstractTaskExecutor {

    public EndTaskExecutor(ProcessInstance instance, ProcessNode processNode) {
        this.instance = instance;
        this.processNode = processNode;
    }

    @Override
    public boolean exec() {
        // exec returns true even when validation or registration stops the run.
        if (validate()) {
            if (registerTask()) {
                run();
            }
        }
        return true;
    }

    @Override
    public void run() {
        //完成结束节点
        onComplete();
        //释放资源，流程实例状态修改为执行成功
        finallyRelease();
        // The instance is set to EXECUTE_SUCCESS in memory and persisted only after onComplete has
        // recorded the node.
        instance.setStateEnum(ExecuteStateEnum.EXECUTE_SUCCESS);
        ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.EXECUTE_SUCCESS);
        MessageSendHelper.sendSuccessMessage(processNode, instance);
        //执行下一周期的未执行流程实例
        executeNextPeriodInstance();
    }
}
