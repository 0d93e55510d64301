/*
 * Runs the shared lifecycle of task-flow node executors. A subclass's exec calls validate, then
 * registerTask, then does its work, and finishes through onComplete, onException/onExceptionEnd or
 * onPending. validate reads the latest operation log and the instance state; when the instance is
 * not executing, it refuses to run and closes the instance out instead. registerTask creates or
 * reuses the node log and marks node and instance as executing. The finishing methods then either
 * continue through runNext, which walks the successor graph, or end the instance and start the
 * next unexecuted instance of the same batch via executeNextPeriodInstance. The instance, node,
 * node log and set of seen bill numbers are per-executor state that all these methods share.
 */
package kd.fi.pa.arrange.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrange.enums.ExecuteTypeEnum;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.enums.OperationEnum;
import kd.fi.pa.arrange.helper.MessageSendHelper;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.enums.TaskNodeTypeEnum;

public abstract class AbstractTaskExecutor implements TaskExecutor {

    private static final Log logger = LogFactory.getLog(AbstractTaskExecutor.class);
    protected ProcessInstance instance;
    protected ProcessNode processNode;
    /**
     * Holds bill numbers already seen in exception messages by this executor, so
     * existTaskInstBillNo can record the same bill's error text in full only once.
     */
    protected Set<String> taskInstBillNos = new HashSet<>(10);
    /**
     * The node log record for this node, set by registerTask (reused or newly built) and passed to
     * every updateNodeLog call, so it must be set before onComplete, onException or onPending run,
     * or be loaded through getNodeLogDyn.
     */
    protected DynamicObject nodeLogDyn;


    protected AbstractTaskExecutor() {

    }

    /**
     * The default does nothing and reports success; concrete executors override it with the
     * validate, registerTask, run sequence.
     */
    @Override
    public boolean exec() {
        return true;
    }

    @Override
    public void run() {
    }

    /**
     * Returns true only when the latest operation is EXECUTE or CANCEL_PENDING, the instance is
     * EXECUTING and the predecessor check passes. Otherwise it records the instance state, calls
     * finallyRelease and returns false, so the caller stops before registering the node.
     */
    @Override
    public boolean validate() {
        boolean result = true;
        Long instanceId = instance.getId();
        OperationEnum operationEnum = ProcessDataHelper.getLatestOpLog(instanceId);
        boolean isTermination = ProcessDataHelper.getTerminationOpLog(instanceId);
        //判断是否有终止操作
        if ((OperationEnum.EXECUTE == operationEnum || OperationEnum.CANCEL_PENDING == operationEnum) && ExecuteStateEnum.EXECUTING == instance.getStateEnum()) {
            // A node whose predecessor list is null skips the check and stays runnable. For
            // example, with predecessor A failed and B succeeded, anyMatch is true and the node
            // runs.
            if (processNode != null && processNode.getPreviousNodes() != null) {
                //没有前置节点或任一前置节点执行成功时才可执行
                result = processNode.getPreviousNodes().isEmpty()
                        || processNode.getPreviousNodes().stream().anyMatch(node -> NodeStateEnum.EXECUTE_SUCCESS == node.getNodeStateEnum());
            }
        } else {
            // Termination logged and no node still EXECUTING: the instance is failed and the next
            // batch instance started. If some node is still executing, updateInstance gets no new
            // state, leaving the final decision to that node.
            Collection<ProcessNode> allNodeMap = instance.getAllProcessNode();
            //本次更新流程实例状态为失败后，相同批次号的未执行实例的执行也需更新
            if (isTermination && allNodeMap.stream().allMatch(x -> x.getNodeStateEnum() != NodeStateEnum.EXECUTING)) {
                //修改流程实例状态
                ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.EXECUTE_FAIL);
                executeNextPeriodInstance();
            } else {
                //更新流程实例状态
                ProcessDataHelper.updateInstance(instance, processNode, null);
            }
            //释放资源
            finallyRelease();
            result = false;
        }
        return result;
    }

    /**
     * Claims the node through its node log. It returns false when the existing log already shows
     * EXECUTING, so a second concurrent start of the same node is dropped. Otherwise it sets
     * EXECUTING on the log and the instance and writes the log id onto the node.
     */
    @Override
    public boolean registerTask() {
        //记录流程节点执行日志
        DynamicObject existNodeLog = ProcessDataHelper.getNodeLog(processNode.getNodeId(), instance.getId());
        if (existNodeLog != null) {
            if (!NodeStateEnum.EXECUTING.getCode().equals(existNodeLog.getString("executestate"))) {
                // An existing log in any other state, for example after a failure or a pending
                // stop, is reused instead of creating a second log for the same node and instance.
                nodeLogDyn = existNodeLog;
                processNode.setNodeLogId(nodeLogDyn.getLong("id"));
                nodeLogDyn.set("executestate", NodeStateEnum.EXECUTING.getCode());
                SaveServiceHelper.update(nodeLogDyn);
                // 更新流程实例状态
                ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.EXECUTING);
                return true;
            } else {
                logger.info("[FI-PA-PROESSEXECUTOR]: nodeLog is executing. ：" + existNodeLog.getLong("id"));
                return false;
            }
        } else {
            //节点日志不存在时新建
            nodeLogDyn = ProcessNode.getNodeLog(processNode);
            nodeLogDyn.set("instance", instance.getId());
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{nodeLogDyn});
            if (save != null && save.length > 0) {
                //更新流程实例状态
                ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.EXECUTING);
                processNode.setNodeLogId(((DynamicObject) save[0]).getLong("id"));
                return true;
            } else {
                logger.info("[FI-PA-PROESSEXECUTOR]: save nodeLog fail.");
                // An empty save result throws instead of returning false, so the calling exec's
                // catch ends the node through onExceptionEnd.
                throw new KDBizException(ResManager.loadKDString("任务流节点保存失败，请联系管理员。", "AbstractTaskExecutor_3", "fi-pa-business", new Object[0]));
            }
        }
    }

    /**
     * Walks successors depth-first. Each UN_EXECUTING successor gets its own executor and exec
     * call. Successors already succeeded or failed are passed through recursively to reach later
     * unexecuted nodes, and any other state ends that branch. Example: A→B(success)→C(unexecuted);
     * runNext(A) recurses into B and executes C.
     */
    void runNext(ProcessNode node) {
        try {
            if (node != null && node.getNextNodes() != null) {
                for (ProcessNode nextNode : node.getNextNodes()) {
                    NodeStateEnum nodeState = nextNode.getNodeStateEnum();
                    if (NodeStateEnum.UN_EXECUTING == nodeState) {
                        TaskExecutor taskExecutor = nextNode.getTaskExecutor(instance);
                        //执行节点的下个节点的任务
                        taskExecutor.exec();
                    } else if (NodeStateEnum.EXECUTE_SUCCESS == nodeState || NodeStateEnum.EXECUTE_FAIL == nodeState) {
                        //已执行完的节点继续向后查找待执行的节点
                        runNext(nextNode);
                    }
                }
            }
        } catch (Exception e) {
            logger.info("[FI-PA-PROCESSINSTANCE]: runNext():" + Arrays.toString(e.getStackTrace()));
            // Only the message survives the rethrow; the stack trace goes to the log line above.
            throw new KDBizException(e.getMessage());
        }
    }

    //节点完成：判断type类型，修改节点的状态(节点状态)信息
    @Override
    public void onComplete() {
        // 判断节点是否为执行失败,执行失败后，下一周期实例继续执行
        if (NodeStateEnum.EXECUTE_FAIL == processNode.getNodeStateEnum()) {
            //执行下一批次的未执行任务
            executeNextPeriodInstance();
            return;
        }
        // From here the node did not fail. A logged termination fails the instance. A
        // pend-on-error node with check result "3" suspends the instance without running
        // successors. Anything else marks success and continues with runNext.
        logger.info("[FI-PA-PROESSEXECUTOR] Complete nodeType: " + processNode.getNodeTypeEnum().getCode());
        //判断是否有终止操作
        if (ProcessDataHelper.getTerminationOpLog(instance.getId())) {
            //修改节点,流程实例状态
            Exception terminationError = null;
            // The node-log update, the instance update and the next-batch start share one
            // transaction; returning from inside the block still closes the handle.
            try (TXHandle tx = TX.required("fi_pa_AbstractTaskExecutor_onComplete_terminationOpLog")) {
                try {
                    ProcessDataHelper.updateNodeLog(processNode, NodeStateEnum.EXECUTE_SUCCESS, "", nodeLogDyn);
                    ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.EXECUTE_FAIL);
                    //执行下一批次的未执行任务
                    executeNextPeriodInstance();
                    return;
                } catch (Exception e1) {
                    //处理失败时回滚，并在事务外按异常结束处理
                    logger.info("[FI-PA-PROCESSINSTANCE] onComplete_terminationOpLog:" + Arrays.toString(e1.getStackTrace()));
                    // The rollback is marked first; onExceptionEnd runs after the transaction so
                    // its node log and instance updates are kept.
                    tx.markRollback();
                    terminationError = e1;
                }
            }
            if (terminationError != null) {
                onExceptionEnd(terminationError.getMessage());
            }
            // Both termination outcomes return here, so a terminated instance never reaches the
            // pending or success branches.
            return;
        }
        if (processNode.isPendingInError() && "3".equals(processNode.getCheckResult())) {
            //处理执行失败时，是否需要触发暂挂的情况：前台勾选了异常进行暂挂,并且检查结果是异常
            Exception pendingError = null;
            // The node log, instance state and PENDING operation log are written in one
            // transaction, so a failure marks all three for rollback before onExceptionEnd runs.
            try (TXHandle tx = TX.required("fi_pa_AbstractTaskExecutor_onComplete")) {
                try {
                    //处理暂挂相关
                    processNode.setNodeStateEnum(NodeStateEnum.EXECUTE_SUCCESS);
                    ProcessDataHelper.updateNodeLog(processNode, NodeStateEnum.EXECUTE_SUCCESS, "", nodeLogDyn);
                    //释放资源
                    finallyRelease();
                    // 设置流程实例状态
                    instance.setStateEnum(ExecuteStateEnum.PENDING);
                    // 更新流程实例
                    ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.PENDING);
                    //日志
                    ProcessDataHelper.saveOpLog(instance.getId(), OperationEnum.PENDING, String.format(ResManager.loadKDString("系统暂挂，触发暂挂的节点：%s。", "AbstractTaskExecutor_0", "fi-pa-business", new Object[0]), processNode.getNodeName()));
                } catch (Exception e1) {
                    logger.info("[FI-PA-PROCESSINSTANCE] onComplete:" + Arrays.toString(e1.getStackTrace()));
                    tx.markRollback();
                    pendingError = e1;
                }
            }
            // The pending message is sent only when the transaction block finished without an
            // exception.
            if (pendingError != null) {
                onExceptionEnd(pendingError.getMessage());
            } else {
                //发送暂挂消息
                MessageSendHelper.sendPendingMessage(processNode, instance);
            }
        } else {
            try {
                // The node state is set in memory before runNext, so successors checking their
                // predecessors in validate can find this node successful.
                processNode.setNodeStateEnum(NodeStateEnum.EXECUTE_SUCCESS);
                //更新执行日志-任务成功
                ProcessDataHelper.updateNodeLog(processNode, NodeStateEnum.EXECUTE_SUCCESS, "", nodeLogDyn);
                //执行下一个节点
                runNext(processNode);
            } catch (Exception e) {
                logger.info("[FI-PA-PROCESSINSTANCE] onComplete:" + Arrays.toString(e.getStackTrace()));
                // A failure while updating the log or starting successors becomes an ended-subtask
                // exception, which for an ordinary node still lets the flow continue.
                onExceptionEnd(e.getMessage());
            }
        }
    }

    //该任务类型及之前的类型分支的子任务结束
    public void onExceptionEnd(String exceptionMessage) {
        // Marks the subtask as ended, so that onException, for an ordinary node, treats it as
        // finished and runs its successors instead of only recording the failure.
        processNode.setEndSubTask(true);
        onException(exceptionMessage);
    }

    //异常发生:
    //起始、结束节点或失败即终止的节点，终止流程实例；
    //其余节点记录失败，子任务结束时继续执行下一节点
    @Override
    public void onException(String exceptionMessage) {
        // Always writes EXECUTE_FAIL to the node log. Ordinary nodes not set to end on failure
        // keep the instance running. START and END nodes, and nodes set to end on failure,
        // terminate the instance: it is marked failed, failure message and TERMINATION log go out
        // only on the first failure, and the next batch instance starts.
        logger.info("[FI-PA-PROESSEXECUTOR]: onException :" + exceptionMessage + "; requestId: " +
                processNode.getRequestId() + "; endSubTask: " + processNode.isEndSubTask());
        try {
            // Repeats of a bill number (the text before ": ") are logged as a single space. For
            // example, "B001: timeout" reported twice gives the full text first and " " the second
            // time.
            String errorMessage = existTaskInstBillNo(exceptionMessage) ? " " : exceptionMessage;
            //记录执行日志
            processNode.setLogMessage(errorMessage);
            ProcessDataHelper.updateNodeLog(processNode, NodeStateEnum.EXECUTE_FAIL, errorMessage, nodeLogDyn);
            TaskNodeTypeEnum nodeTypeEnum = processNode.getNodeTypeEnum();
            if (TaskNodeTypeEnum.START != nodeTypeEnum && TaskNodeTypeEnum.END != nodeTypeEnum && !processNode.isEndInFail()) {
                processNode.setLogMessage(errorMessage);
                ExecuteStateEnum stateEnum = instance.getStateEnum();
                // The instance goes back to EXECUTING only when it is not stopping, failed or
                // pending, so a recoverable node error never overrides those states.
                if (ExecuteStateEnum.STOPPING != stateEnum && ExecuteStateEnum.EXECUTE_FAIL != stateEnum && ExecuteStateEnum.PENDING != stateEnum) {
                    //更新流程实例的执行状态
                    ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.EXECUTING);
                }
                //子任务已结束时继续执行下一节点
                if (processNode.isEndSubTask()) {
                    // Only the in-memory node state becomes EXECUTE_SUCCESS, so runNext and the
                    // successors' predecessor check treat it as finished; the node log keeps
                    // EXECUTE_FAIL.
                    processNode.setNodeStateEnum(NodeStateEnum.EXECUTE_SUCCESS);
                    //该任务同逻辑下的兄弟任务执行
                    runNext(processNode);
                }
            } else {
                //释放资源
                finallyRelease();
                processNode.setNodeStateEnum(NodeStateEnum.EXECUTE_FAIL);
                //执行失败
                if (ExecuteStateEnum.EXECUTE_FAIL != instance.getStateEnum()) {
                    // 更新流程实例状态
                    instance.setStateEnum(ExecuteStateEnum.EXECUTE_FAIL);
                    ExecuteTypeEnum executeTypeEnum = instance.getExecuteTypeEnum();
                    // 实例状态修改为执行失败，发送执行失败消息
                    if (ExecuteTypeEnum.MANUAL == executeTypeEnum) {
                        // 手动执行失败
                        MessageSendHelper.sendFailMessage(processNode, instance);
                    } else {
                        // 自动执行失败
                        MessageSendHelper.sendAutoFailMessage(processNode, instance);
                    }
                    //日志
                    ProcessDataHelper.saveOpLog(instance.getId(), OperationEnum.TERMINATION, String.format(ResManager.loadKDString("系统终止，触发终止的节点：%s。", "AbstractTaskExecutor_1", "fi-pa-business", new Object[0]), processNode.getNodeName()));
                }
                //更新实例执行状态
                ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.EXECUTE_FAIL);
                //执行下一批次的未执行任务
                executeNextPeriodInstance();
            }
        } catch (Exception e) {
            //更新流程实例状态
            ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.EXECUTE_FAIL);
            // The original exception propagates unchanged after the instance was forced to
            // EXECUTE_FAIL.
            throw e;
        }
    }

    //发送暂挂消息并记录暂挂日志后暂挂节点
    public void onPendingSendMessage(String message) {
        // Writes the PENDING operation log with the node name before onPending changes node and
        // instance state.
        MessageSendHelper.sendPendingMessage(processNode, instance);
        //日志
        ProcessDataHelper.saveOpLog(instance.getId(), OperationEnum.PENDING, String.format(ResManager.loadKDString("系统暂挂，触发暂挂的节点：%1$s", "AbstractTaskExecutor_2", "fi-pa-business", new Object[0]), processNode.getNodeName()));
        //修改节点状态，实例状态，释放资源
        onPending(message);
    }

    //修改暂挂节点状态，修改实例状态，释放资源
    @Override
    public void onPending(String message) {
        // Puts the node back to UN_EXECUTING, which runNext treats as runnable, and sets the
        // instance to PENDING with the message recorded on the node. Any failure is rethrown as
        // KDBizException carrying the original message.
        logger.info("[FI-PA-PROESSEXECUTOR]: pending");
        try {
            // 释放资源
            finallyRelease();
            // 更新节点日志为待执行
            processNode.setNodeStateEnum(NodeStateEnum.UN_EXECUTING);
            ProcessDataHelper.updateNodeLog(processNode, NodeStateEnum.UN_EXECUTING, message, nodeLogDyn);
            // 更新流程实例状态
            instance.setStateEnum(ExecuteStateEnum.PENDING);
            processNode.setLogMessage(message);
            ProcessDataHelper.updateInstance(instance, processNode, ExecuteStateEnum.PENDING);
            //发送暂挂消息
            MessageSendHelper.sendPendingMessage(processNode, instance);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Hook for subclasses to free resources; it does nothing here and is called on validation
     * refusal, pending, termination and successful end.
     */
    public void finallyRelease() {
    }

    /**
     * Returns true only when the prefix before the first ": " is already in taskInstBillNos. A new
     * prefix is added and returns false, as do empty messages and messages without the separator.
     */
    public boolean existTaskInstBillNo(String exceptionMessage) {
        if (StringUtils.isNotEmpty(exceptionMessage)) {
            //取异常消息中": "之前的单据编号
            int index = exceptionMessage.indexOf(": ");
            if (index != -1) {
                String billNo = exceptionMessage.substring(0, index);
                if (taskInstBillNos.contains(billNo)) {
                    return true;
                } else {
                    taskInstBillNos.add(billNo);
                }
            }
        }
        return false;
    }

    public ProcessNode getProcessNode() {
        return processNode;
    }

    public void setProcessNode(ProcessNode processNode) {
        this.processNode = processNode;
    }

    /**
     * @describe 获取节点日志
     */
    public DynamicObject getNodeLogDyn() {
        if (nodeLogDyn == null) {
            // Loaded lazily from cache by the log id stored on the node, then kept for later
            // calls.
            nodeLogDyn = BusinessDataServiceHelper.loadSingleFromCache(processNode.getNodeLogId(), "pa_nodelog");
        }
        return nodeLogDyn;
    }

    public void setNodeLogDyn(DynamicObject nodeLogDyn) {
        this.nodeLogDyn = nodeLogDyn;
    }

    public ProcessInstance getInstance() {
        return instance;
    }

    /**
     * @describe: 批次执行下一期的未执行任务
     */
    public void executeNextPeriodInstance() {
        // Starts at most one further instance. Instances of the same process and batch that are
        // still UN_EXECUTING are requested ordered by period, and the first value of the returned
        // map is run through a TaskScheduleStartExecutor flagged as a designer start. Nothing
        // happens without an instance or a batch number.
        if (instance == null || StringUtils.isEmpty(instance.getBatchNo())) {
            return;
        }
        //获取下一期流程实例
        String batchNo = instance.getBatchNo();
        if (StringUtils.isNotEmpty(batchNo)) {
            Map<Object, DynamicObject> instanceMap = BusinessDataServiceHelper.loadFromCache("pa_processinstance", "id", new QFilter[]{new QFilter("process", "=", instance.getProcessId())
                    .and("batchno", "=", batchNo)
                    .and("executestate", "=", ExecuteStateEnum.UN_EXECUTING.getCode())}, "period");
            Optional<DynamicObject> instanceOp = instanceMap.values().stream().findFirst();
            if (instanceOp.isPresent()) {
                //执行下一期的未执行流程
                TaskScheduleStartExecutor executor = new TaskScheduleStartExecutor(instanceOp.get().getLong("id"));
                executor.setDesignerStart(true);
                executor.exec();
            }
        }
    }


}
