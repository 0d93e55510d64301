/*
 * Runs one profitability rule step inside the work-task framework. It reads a serialized
 * ConfigDTOManager from the distributed cache, keyed by the execution log id. It then runs the
 * derivation, allocation or generate algorithm chosen by the rule type code, records which target
 * rows each source row produced, and can run a summary calculation afterwards. Stage codes passed
 * to updateTaskStageCode are copied into the rule execution log. When the task instance is
 * registered, each sub-step's doing, done or failed status is also written to that instance.
 * execute must set taskResult before STAGE_FINISHED reads it.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.arrange.task.RuleTaskExecutor;
import kd.fi.pa.common.cache.DistributeCacheUtil;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.RuleExecutionDetailLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.model.GenerateRule;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.AllocationAlgoXService;
import kd.fi.pa.enginealgox.service.DerivationAlgoXService;
import kd.fi.pa.enginealgox.service.GenerateAlgoXService;
import kd.fi.pa.enginealgox.service.SummaryCalculateAlgoXService;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enums.SubTaskInstStatusEnum;
import kd.fi.pa.helper.PALogHelper;

public class PABusinessSimpleRuleTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(PABusinessSimpleRuleTask.class);

    /**
     * Builds the cache key for the shared configuration, and is stored in the detail log together
     * with the rule log id.
     */
    protected Long executeLogId;

    /**
     * Rule execution log row updated on every stage change; it is also set on the LogConfigDTO and
     * filters the produced detail rows by subexeclogid.
     */
    protected Long executeRuleLogId;

    protected Long ruleId;

    /**
     * "A", "B" and "C" select derivation, allocation and generate; any other value makes ruleExec
     * do nothing, and the step still counts as a success.
     */
    protected String ruleType;

    protected Long businessRuleId;

    protected Set<Long> accountIdSet;

    /**
     * When true, summary calculation runs, but only after the rule step has succeeded.
     */
    protected boolean isSummary;

    // 子任务实例需要用到的参数定义 start
    private Long taskInstRequestId;

    /**
     * When false, taskInstUpdate writes nothing and execute replaces the four sub-task UUID and
     * name fields with fixed defaults.
     */
    protected boolean taskInstRegistered;

    /**
     * Total sub-task count, sent with every task instance update for both the rule and summary
     * sub-tasks.
     */
    protected int taskCount;

    protected int ruleTaskIndex;

    protected String ruleTaskUUID;

    protected String ruleTaskName;

    protected int sumCalTaskIndex;

    protected String sumCalTaskUUID;

    protected String sumCalTaskName;
    // 子任务实例需要用到的参数定义 end

    private Long processNodeLogId= null;

    /**
     * The executeRuleId argument is stored as executeRuleLogId.
     */
    public PABusinessSimpleRuleTask(Serializable taskKey, Long executeLogId, Long executeRuleId, Long ruleId,
                                    String ruleType, Long businessRuleId, Set<Long> accountIdSet, boolean isSummary
            , boolean taskInstRegistered, int taskCount, int ruleTaskIndex, int sumCalTaskIndex
            , Long taskInstRequestId, String ruleTaskUUID, String ruleTaskName, String sumCalTaskUUID, String sumCalTaskName) {
        super(taskKey);
        this.executeLogId = executeLogId;
        this.executeRuleLogId = executeRuleId;
        this.ruleId = ruleId;
        this.ruleType = ruleType;
        this.businessRuleId = businessRuleId;
        this.accountIdSet = accountIdSet;
        this.isSummary = isSummary;
        this.taskInstRegistered = taskInstRegistered;
        this.taskCount = taskCount;
        this.ruleTaskIndex = ruleTaskIndex;
        this.sumCalTaskIndex = sumCalTaskIndex;
        this.taskInstRequestId = taskInstRequestId;

        this.ruleTaskUUID = ruleTaskUUID;
        this.ruleTaskName = ruleTaskName;
        this.sumCalTaskUUID = sumCalTaskUUID;
        this.sumCalTaskName = sumCalTaskName;
    }

    public Long getProcessNodeLogId() {
        return processNodeLogId;
    }

    /**
     * When set, each successful step also reports progress through RuleTaskExecutor.
     */
    public void setProcessNodeLogId(Long processNodeLogId) {
        this.processNodeLogId = processNodeLogId;
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        // Rule and summary failures are caught inside execute and returned as a failed result; a
        // missing cached configuration throws out of execute instead.
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleRuleTask doTaskJob begin simpleTask:%s", this));
        execute();
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleRuleTask doTaskJob end simpleTask:%s", this));

        return taskResult;
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        // STAGE_RUNNING marks the rule log as processing and records the start time. STAGE_FINISHED
        // copies the status held in taskResult, so taskResult must be set by then. STAGE_TERMINATED
        // and STAGE_FAILED both record failure.
        switch (newStageCode) {
            case STAGE_RUNNING:
                PALogHelper.updateExecuteRuleLogStatus(this.executeRuleLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(), System.currentTimeMillis());
                break;
            case STAGE_FINISHED:
                PALogHelper
                    .updateExecuteRuleLogStatus(this.executeRuleLogId, taskResult.getLogStatus());
                break;
            case STAGE_TERMINATED:
            case STAGE_FAILED:
                PALogHelper.updateExecuteRuleLogStatus(this.executeRuleLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
                break;
        }
    }

    /**
     * Returns true when no listener is set, otherwise whatever the listener answers; execute does
     * not use the returned value.
     */
    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSimpleRuleTask Msg=%s", exception.getMessage()), exception);
        }
        return exceptionListener == null || exceptionListener.onError(exception);
    }

    /**
     * A missing cache entry is raised before any task instance status is written, so no sub-task
     * is marked FAILED for it.
     */
    protected void execute() {
        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        if (configDTOManager == null) {
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "configDTOManager is null");
        }

        // Unregistered tasks use fixed UUIDs and localized names, which are passed to the
        // algorithm services as the step's identity.
        if (!taskInstRegistered) {
            this.ruleTaskUUID = "pa_business_ruleexec";
            this.ruleTaskName = ResManager.loadKDString("盈利能力分析业务处理-规则执行", "PABusinessSimpleRuleTask_0", "fi-pa-business");
            this.sumCalTaskUUID = "pa_business_sumcal";
            this.sumCalTaskName = ResManager.loadKDString("盈利能力分析业务处理-汇总计算", "PABusinessSimpleRuleTask_1", "fi-pa-business");
        }

        // The order is DOING, run, DONE, then a progress update, so the instance never shows DONE
        // for a step that threw.
        try {
            taskInstUpdate(this.ruleTaskIndex, this.taskCount, SubTaskInstStatusEnum.DOING, null, this.taskInstRequestId);
            this.ruleExec(configDTOManager);
            taskInstUpdate(this.ruleTaskIndex, this.taskCount, SubTaskInstStatusEnum.DONE, null, this.taskInstRequestId);
            processArrangeUpdate();
            this.taskResult = BusinessTaskResult.succeed();
        } catch (Exception e) {
            taskInstUpdate(this.ruleTaskIndex, this.taskCount, SubTaskInstStatusEnum.FAILED, e.getMessage(), this.taskInstRequestId);
            this.onException(e);
            this.taskResult = BusinessTaskResult.failed(e);
            // Returning here skips the summary step and leaves taskResult as failed.
            return;
        }

        // A failure here overwrites the success recorded for the rule step, so the task finishes
        // as failed even though its rule output is kept.
        if(isSummary){
            try {
                taskInstUpdate(this.sumCalTaskIndex, this.taskCount, SubTaskInstStatusEnum.DOING, null, this.taskInstRequestId);
                this.sumCalExec(configDTOManager);
                taskInstUpdate(this.sumCalTaskIndex, this.taskCount, SubTaskInstStatusEnum.DONE, null, this.taskInstRequestId);
                processArrangeUpdate();
                this.taskResult = BusinessTaskResult.succeed();
            } catch (Exception e) {
                taskInstUpdate(this.sumCalTaskIndex, this.taskCount, SubTaskInstStatusEnum.FAILED, e.getMessage(), this.taskInstRequestId);
                this.onException(e);
                this.taskResult = BusinessTaskResult.failed(e);
            }
        }
    }

    private void ruleExec(ConfigDTOManager configDTOManager) {
        // The log config lives in the shared manager, so every algorithm service sees this task's
        // account set and rule log id.
        LogConfigDTO logConfigDTO = (LogConfigDTO)configDTOManager.getConfig(ConfigDTOEnum.LOG);
        logConfigDTO.setAccountIdSet(this.accountIdSet);
        logConfigDTO.setRuleExecutionLogId(this.executeRuleLogId);

        // Each branch loads the rule model by ruleId and puts its config DTO into the manager
        // before the service runs, because the service receives only the manager.
        switch (this.ruleType){
            case "A":
                DerivationRule derivationRule = (DerivationRule) RuleServiceFactory.getDerivationRule().createModel(ruleId);
                DerivationRuleConfigDTO derivationRuleConfigDTO = new DerivationRuleConfigDTO(derivationRule);
                configDTOManager.putConfig(ConfigDTOEnum.DERIVATION, derivationRuleConfigDTO);
                DerivationAlgoXService derivationAlgoXService = new DerivationAlgoXService();
                derivationAlgoXService.execute(configDTOManager, this.ruleTaskUUID, this.ruleTaskName);
                break;
            case "B":
                AllocationRule allocationRule = (AllocationRule) RuleServiceFactory.getAllocationRule().createModel(ruleId);
                AllocationRuleConfigDTO allocationRuleConfigDTO = new AllocationRuleConfigDTO(allocationRule);
                configDTOManager.putConfig(ConfigDTOEnum.ALLOCATION, allocationRuleConfigDTO);
                AllocationAlgoXService allocationAlgoXService = new AllocationAlgoXService();
                allocationAlgoXService.execute(configDTOManager, this.ruleTaskUUID, this.ruleTaskName);
                break;
            case "C":
                GenerateRule generateRule = (GenerateRule) RuleServiceFactory.getGenerateRule().createModel(ruleId);
                GenerateRuleConfigDTO generateRuleConfigDTO = new GenerateRuleConfigDTO(generateRule);
                configDTOManager.putConfig(ConfigDTOEnum.GENERATE, generateRuleConfigDTO);
                GenerateAlgoXService generateAlgoXService = new GenerateAlgoXService();
                generateAlgoXService.execute(configDTOManager, this.ruleTaskUUID, this.ruleTaskName);
                break;
            default:
                // Returning here also skips the detail log.
                return;
        }
        // The step's rows are written: each source row is recorded with the rows it produced (pa_ruleexecdetail).
        AnalysisModelConfigDTO modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        // With rows sorted by id, e.g. (11, parent 5), (12, parent 5), (13, parent 7), the map
        // becomes {5: [11, 12], 7: [13]}; LinkedHashMap keeps that order.
        Map<Long, List<Long>> sourceAndTargetMapping = new LinkedHashMap<>();
        // The detail table is named by the analysis model, and only rows tagged with this rule log
        // id are read.
        for (DynamicObject row : QueryServiceHelper.query(modelConfigDTO.getAnalysisModelTable().buildDetailEntityNum(), "id,execparentbillid",
                new QFilter("subexeclogid", "=", this.executeRuleLogId).toArray(), "id")) {
            sourceAndTargetMapping.computeIfAbsent(row.getLong("execparentbillid"), k -> new ArrayList<>()).add(row.getLong("id"));
        }
        PALogHelper.createRuleExecutionDetailLog(new RuleExecutionDetailLogDTO(this.executeLogId, this.executeRuleLogId, sourceAndTargetMapping));
    }

    private void sumCalExec(ConfigDTOManager configDTOManager) {
        if(isSummary){
            AnalysisModelConfigDTO modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
            // For ck models this returns without work, yet execute still marks the summary
            // sub-task DONE.
            if(modelConfigDTO.getAnalysisModelTable().isUseCk()){
                // ck模型不需要进行汇总值计算
                return;
            }
            SummaryCalculateAlgoXService summaryCalculateAlgoXService = new SummaryCalculateAlgoXService();
            summaryCalculateAlgoXService.execute(configDTOManager, this.sumCalTaskUUID, this.sumCalTaskName);
        }
    }

    /**
     * Writes a sub-task status only for registered task instances; for unregistered tasks this
     * does nothing.
     */
    private void taskInstUpdate(int subTaskIndex, int subTaskCount, SubTaskInstStatusEnum subTaskInstStatusEnum, String subTaskComment, Long taskInstRequestId) {
        if (taskInstRegistered) {
            TaskInstMService.batchUpdateSubTask(taskInstRequestId, subTaskCount, subTaskIndex, subTaskInstStatusEnum.getCodeString(), subTaskComment);
        }
    }

    private void processArrangeUpdate() {
        if (processNodeLogId != null) {
            RuleTaskExecutor.updateProgress(processNodeLogId, taskInstRequestId);
        }
    }

    private ConfigDTOManager getConfigDTOManager() {
        // The key depends only on executeLogId, so every rule task of one execution shares the
        // same cached configuration.
        String configKey = FieldUtil.configFormat(this.executeLogId.toString());
        logger.info("[FI-PA] PABusinessSimpleRuleTask.executeAlgoX, configkey is " + configKey);
        // The entry's expiry is reset to 14400 before it is read.
        DistributeCacheUtil.expireAfter(configKey, 14400);
        byte[] configDTOManagerBytes = DistributeCacheUtil.get(configKey, byte[].class);
        if (configDTOManagerBytes == null) {
            return null;
        }

        // The result is a deserialized object, so the configs that ruleExec puts into it stay in
        // this task and are not written back to the cache here.
        return (ConfigDTOManager) SerializationUtils.fromByte(configDTOManagerBytes);
    }
}
