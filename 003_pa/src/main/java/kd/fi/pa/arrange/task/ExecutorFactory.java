/*
 * Builds task executors for process nodes, either from a node type with its instance and node, or
 * from a stored node log record that names the instance and node. The log-based path asks a
 * TaskScheduleStartExecutor for that instance to find the node's executor, then attaches the log
 * id and record to it.
 */
package kd.fi.pa.arrange.task;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.enums.TaskNodeTypeEnum;

public class ExecutorFactory {

    private ExecutorFactory(){}

    private static final Log logger = LogFactory.getLog(ExecutorFactory.class);

    /**
     * Maps a node type to its executor, and business rule and rule group share one executor. Any
     * other type yields null, so callers must handle a null result.
     */
    public static AbstractTaskExecutor createTaskExecutor(TaskNodeTypeEnum taskNodeTypeEnum, ProcessInstance instance, ProcessNode processNode){
        AbstractTaskExecutor taskExecutor = null;
        switch (taskNodeTypeEnum){
            case DATA_FETCH:
                taskExecutor =  new DataSyncTaskExecutor(instance,processNode);
                break;
            case DATA_CHECK:
                taskExecutor =  new DataCheckExecutor(instance,processNode);
                break;
            case BUSINESS_RULE:
            case RULE_GROUP:
                taskExecutor =  new RuleTaskExecutor(instance,processNode);
                break;
            case END:
                taskExecutor =  new EndTaskExecutor(instance,processNode);
                break;
            default:
                break;
        }
        return taskExecutor;
    }

    /**
     * 根据节点日志Id构造对应节点的执行器
     */
    public static AbstractTaskExecutor createExecutor(Long nodeLogId){
        try {
            DynamicObject nodeLogDyn = BusinessDataServiceHelper.loadSingleFromCache(nodeLogId, "pa_nodelog");
            if(nodeLogDyn == null){
                // 日志记录的Id不存在
                throw new KDBizException(String.format(ResManager.loadKDString("流程节点不存在，请联系管理员。 节点Id : %1$s","ExecutorFactory_0", "fi-pa-business",new Object[0]),nodeLogId));
            }

            long instanceId = nodeLogDyn.getLong("instance_id");
            TaskScheduleStartExecutor executor = new TaskScheduleStartExecutor(instanceId);
            AbstractTaskExecutor taskExecutor = executor.getTaskExecutor(nodeLogDyn.getString("nodeid"));
            // The log id and record are set after the lookup so the returned executor is tied to
            // this existing node log entry.
            taskExecutor.getProcessNode().setNodeLogId(nodeLogId);
            taskExecutor.setNodeLogDyn(nodeLogDyn);
            return taskExecutor;

        } catch (Exception e) {
            // Every failure, including the missing-record error above, is logged with its stack
            // trace and rethrown as a KDBizException carrying only the message.
            logger.info("[FI-PA-ExecutorFactory]: getExecutor" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(e.getMessage());
        }

    }


}
