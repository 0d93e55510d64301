/*
 * Runs a sequence of business sub-tasks for one execution log under a model task lock, keeping the
 * execution log, task statistics and an optional process node in step with the outcome. doTaskJob
 * calls execute, which takes the lock and caches the model and log configuration for four hours
 * under a key built from the log id. It then runs the base sequence, which calls executeSubTask
 * for each sub-task, and each result updates the counters and replaces the shared taskResult.
 * Stage changes write the log status and result entry; after a successful run on a table using CK,
 * a pooled OptimizeCKSummaryTableTask is awaited.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.pa.arrange.task.RuleTaskExecutor;
import kd.fi.pa.common.cache.DistributeCacheUtil;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.impl.ThreeValueTuple;

public class PABusinessSequenceTaskGroup extends AbstractBusinessSequenceTaskGroup{

    private static final Log logger = LogFactory.getLog(PABusinessSequenceTaskGroup.class);

    private ModelTaskLock taskLock;

    /**
     * 执行信息，用于更新执行日志
     */
    protected ExecutionLogDTO executionLogDTO;

    /**
     * Shared by all instances; checkCKSummaryMerged submits to it and blocks the calling thread
     * until the check finishes.
     */
    private static final ThreadPool ckTaskThreadPool = ThreadPools.newCachedThreadPool("PACheckCKSummaryMerged");

    public PABusinessSequenceTaskGroup(Serializable taskKey, Serializable version, ModelTaskLock taskLock, ExecutionLogDTO executionLogDTO) {
        super(taskKey, version, new BusinessTaskResultProcessor());
        this.taskLock = taskLock;
        this.executionLogDTO = executionLogDTO;
        // Errors are routed to onTaskError, which records the exception and returns true;
        // updateReference and throwException are switched off for the group itself.
        this.exceptionListener = this::onTaskError;
        this.updateReference = false;
        this.throwException = false;
    }


    @Override
    public void initializeTaskJob() {
        initTaskStatistics();
        super.initializeTaskJob();
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup doTaskJob begin groupTask:%s", this));
        execute();
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup doTaskJob end groupTask:%s", this));
        // Returns whatever execute last assigned to taskResult.
        return taskResult;
    }

    @Override
    protected void executeSubTask(int taskIndex, ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo) {
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup executeSubTask begin taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
        IDataWorkTask<BusinessTaskResult> subWorkTask = workTaskInfo.getKey();
        if (subWorkTask.getUpdateReference()) {
            this.updateSubTaskReference(subWorkTask);
        }
        try {
            // The first counter is bumped before the call, so a sub-task that throws is still
            // counted once even though no outcome counter moves.
            updateTaskStatistics(1, 0, 0 , 0);
            BusinessTaskResult subBusinessTaskResult = subWorkTask.call();
            this.processTaskResultFunc.processWorkTaskResult(taskIndex, subWorkTask, subBusinessTaskResult);

            // Code 0 stops the remaining sequence through terminateOnError and counts a failure, 2
            // counts a waiting task, and any other code counts a success; a null result moves no
            // outcome counter.
            if(subBusinessTaskResult != null){
                Long code = subBusinessTaskResult.getCode();
                if (code.longValue() == 0L) {
                    //执行失败
                    terminateOnError();
                    updateTaskStatistics(0, 0, 0,1);
                } else if (code.longValue() == 2L) {
                    //执行等待
                    updateTaskStatistics(0, 0, 1,0);
                } else {
                    updateTaskStatistics(0, 1, 0,0);
                }
            }
        } catch (Exception ex) {
            // The error is reported to the group before being wrapped, so the caller receives a
            // PABusinessException with the SYSTEM code.
            this.onSubTaskError(ex);
            throw new PABusinessException(ex, PABusinessErrorCodeBox.SYSTEM, "executeSubTask error");
        }

        BusinessTaskResultProcessor  businessTaskResultProcessor = this.processTaskResultFunc;
        // After each sub-task the shared taskResult is replaced by the processor's basic result,
        // which the stage updates read later.
        taskResult = businessTaskResultProcessor.getBasicResult();

        logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup executeSubTask end taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
    }


    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        Long executeLogId = executionLogDTO.getId();
        // STAGE_RUNNING marks the log as processing. STAGE_FINISHED writes the final status from
        // taskResult. STAGE_TERMINATED and STAGE_FAILED always write a failure status, whatever
        // taskResult holds.
        switch (newStageCode){
            case STAGE_RUNNING:
                // 执行中
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(), System.currentTimeMillis());
                break;
            case STAGE_FINISHED:
                // 执行完成
                String msg = taskResult.getMsg();
                PALogHelper.updateExecuteLogStatus(executeLogId, taskResult.getLogStatus(), msg, msg);
                PALogHelper.createResultEntry(executionLogDTO, taskResult.getLogResultStatus());
                endTaskStatistics(msg);
                // The process node is touched only when the log carries a node id: a SUCCESS
                // status marks it done, and any other status records the message as an exception.
                if (executionLogDTO.getProcessNodeLogId() != null){
                    if (PASyncLogStatusEnum.SUCCESS.getCodeString().equals(taskResult.getLogStatus())){
                        RuleTaskExecutor.updateSuccess(executionLogDTO.getProcessNodeLogId(), executionLogDTO.getTaskInstRequestId());
                    }else {
                        updateProcessException(new KDBizException(msg));
                    }
                }
                break;
            case STAGE_TERMINATED:
            case STAGE_FAILED:
                // 执行失败
                String failedMsg = BusinessTaskResult.getErrorMsg();
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.FAILURE.getCodeString(), failedMsg, failedMsg);
                PALogHelper.createResultEntry(executionLogDTO, false);
                errorTaskStatistics(failedMsg);
                updateProcessException(new KDBizException(failedMsg));
                break;
            default:
                break;
        }
    }

    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSequenceTaskGroup Msg=%s", exception.getMessage()), exception);
        }
        // Logging happens here, but the decision is left to the listener, which the constructor
        // sets to onTaskError, so the answer is always true.
        return this.exceptionListener.onError(exception);
    }

    protected boolean onTaskError(Throwable exception) {
        this.exception = exception;
        return true;
    }

    /**
     * 在模型任务锁保护下执行任务，配置放入缓存；使用CK时校验汇总数据是否合并完成
     */
    private void execute(){
        // If the lock already exists, the method fails before the try, so no unlock runs for this
        // path; the process node is set to pending and the exception propagates.
        if(this.taskLock != null && this.taskLock.existsLock()){
            PABusinessException paBusinessException = new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "Get model task lock failed, please try later");
            taskResult = BusinessTaskResult.failed(paBusinessException);
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] Get model task lock failed");
            }
            arrangePending(paBusinessException);
            throw paBusinessException;
        }
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        try{
            // Waits with a 5000 timeout for the lock; on failure the same pending-and-throw path
            // is taken.
            if(this.taskLock != null && (!this.taskLock.tryLock(5000))){
                PABusinessException paBusinessException = new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "Get model task lock failed, please try later");
                taskResult = BusinessTaskResult.failed(paBusinessException);
                arrangePending(paBusinessException);
                throw paBusinessException;
            }
            // 配置放入缓存
            String configKey = FieldUtil.configFormat(executionLogDTO.getId().toString());
            // 4 × 60 × 60 = 14400 seconds; the serialized ConfigDTOManager is stored as bytes
            // under the key derived from the execution log id.
            int timeoutParam = 4 * 60 * 60; //缓存超时时间：4小时
            DistributeCacheUtil.put(configKey, SerializationUtils.toByte(configDTOManager), timeoutParam);
            logger.info("[FI-PA] TaskExecute Before exec task job, put config into cache, configKey is " + configKey + ", timeout param is " + timeoutParam + "s");
            try{
                taskResult = super.doTaskJob();
                if(taskResult.getCode() == BusinessTaskResult.FAIL_CODE){
                    // 执行异常
                }
                if(taskResult.getCode() == BusinessTaskResult.SUCCESS_CODE){
                    // 执行成功
                    AnalysisModelConfigDTO modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
                    // The merge check runs only after a successful run on a CK table; if it
                    // throws, the catch below turns the run into a failure.
                    if (modelConfigDTO.getAnalysisModelTable().isUseCk()) {
                        checkCKSummaryMerged(configDTOManager);
                    }
                }
            }catch (Exception e){
                // 执行异常
                taskResult = BusinessTaskResult.failed(e);
                updateProcessException(e);
                throw e;
            }finally {
                logger.info("[FI-PA] TaskExecute After exec task job, into finally block");
            }
        }finally {
            if(this.taskLock != null){
                // Release runs on every path that reached the outer try, including failures and
                // the merge check.
                this.taskLock.unlock();
            }
        }
    }

    private void checkCKSummaryMerged(ConfigDTOManager configDTOManager) {
        Long periodId = executionLogDTO.getStartPeriod();
        // 未指定期间时不做校验
        if(periodId == null || periodId == 0L){
            return;
        }
        AnalysisModelConfigDTO modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        AnalysisModelDimension analysisModelDimension = modelConfigDTO.getAnalysisModelDimension();
        List<String> groupFields = analysisModelDimension.getDimensionNumberList();
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        String summaryTableNum = analysisModelTable.buildSummaryEntityNum();
        // The filter covers the start period and, unless the run includes multi-org sharing, the
        // log's org ids; the same period id also names the partition to optimize.
        QFilter queryQFilter = buildOrgPeriodQFilter(analysisModelDimension);
        // 提交后同步等待结果
        Future<OptimizeCKSummaryTableTask.Result> futureResult = ckTaskThreadPool.submit(new OptimizeCKSummaryTableTask(summaryTableNum, periodId.toString(), queryQFilter, groupFields));
        String errorMessage = ResManager.loadKDString("分析模型正在执行汇总，请稍后再试。", "PABusinessSimpleRuleTask_2", "fi-pa-business", new Object[0]);
        try{
            // get() has no timeout, so the wait is bounded only by the task's own polling of about
            // 41 minutes.
            OptimizeCKSummaryTableTask.Result optimizeResult = futureResult.get();
            if(optimizeResult == null || !optimizeResult.isSuccess()){
                logger.error("[PA] - 超过40分钟还没完成汇总, 需要查看数据库是否出现宕机");
                throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, errorMessage);
            }
        }catch (Exception e){
            logger.error("[PA] - ck汇总报错："+e);
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, errorMessage);
        }
    }

    private QFilter buildOrgPeriodQFilter(AnalysisModelDimension analysisModelDimension) {
        // With period dim period, org dim org, start period 5 and org ids [1,2], the result is org
        // in (1,2) and period = 5; with multi-org share it is only period = 5.
        QFilter periodQFilter = buildPeriodQFilter(analysisModelDimension.getPeriodDim().getNumber());
        QFilter orgQFilter = buildOrgQFilter(analysisModelDimension.getOrgDim().getNumber());
        if (orgQFilter == null) {
            return periodQFilter;
        }
        return orgQFilter.and(periodQFilter);
    }

    private QFilter buildPeriodQFilter(String periodDimNum) {
        Long periodId = executionLogDTO.getStartPeriod();
        return new QFilter(periodDimNum, "=", periodId);
    }

    private QFilter buildOrgQFilter(String orgDimNum) {
        // Null tells the caller to leave out the org condition.
        if(executionLogDTO.isIncludeMultiOrgShare()){
            return null;
        }
        return new QFilter(orgDimNum, "in", executionLogDTO.getOrgIds());
    }

    private void arrangePending(PABusinessException paBusinessException) {
        // Pending is recorded only when the run belongs to a process node.
        if(executionLogDTO.getProcessNodeLogId() != null){
            RuleTaskExecutor.updatePending(executionLogDTO.getProcessNodeLogId(), paBusinessException);
        }
    }

    private ConfigDTOManager getConfigDTOManager(){
        // 从执行日志种获取模型id
        Long analysisModelId = executionLogDTO.getAnalysisModel();
        // 从执行日志中获取日志id
        Long logId = executionLogDTO.getId();
        // 模型配置项
        AnalysisModelConfigDTO modelConfigDTO = new AnalysisModelConfigDTO(analysisModelId);
        if(modelConfigDTO.getAnalysisModelTable().isUseCk()){
        }
        // 放入配置项管理器
        ConfigDTOManager configDTOManager = new ConfigDTOManager().putConfig(ConfigDTOEnum.MODEL, modelConfigDTO)
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId));
        return configDTOManager;
    }

    private void updateProcessException(Exception e){
        // Like arrangePending, this does nothing unless the log has a process node id.
        if(executionLogDTO.getProcessNodeLogId() != null){
            RuleTaskExecutor.updateException(executionLogDTO.getProcessNodeLogId(), executionLogDTO.getTaskInstRequestId(), e);
        }
    }
}
