/*
 * Turns execution-log DTOs into submitted PA work tasks. Each work overload first validates its
 * input, then assigns log IDs and persists the execution logs through PALogHelper, and registers
 * sub-task info when the TaskInst is registered. It then builds one sequence task group per log
 * and submits it through IDataWorkTaskManager, returning the submitted task's key. createTaskInst
 * must run before the groups are built, because it writes the sub-task indexes, UUIDs, names and
 * task count onto the DTOs, and batchCreateSimpleRuleTask copies those into rule logs and tasks. A
 * group's sub-tasks depend on the execution mode: one rule task per entry, one adjust task per
 * business id, or a single write-off task.
 */
package kd.fi.pa.engine.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.dto.RuleExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.engine.task.IDataAbstractWorkTask;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.engine.task.PABusinessManageSequenceTaskGroup;
import kd.fi.pa.engine.task.PABusinessSequenceTaskGroup;
import kd.fi.pa.engine.task.PABusinessSimpleAdjustTask;
import kd.fi.pa.engine.task.PABusinessSimpleOffTask;
import kd.fi.pa.engine.task.PABusinessSimpleRuleTask;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.SubTaskInstStatusEnum;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PALogHelper;

/**
 * 执行服务
 */
public class TaskExecuteEngineService extends AbstractEngineService {

    private static final Log logger = LogFactory.getLog(TaskExecuteEngineService.class);

    /**
     * Batch precondition check; an empty collection or a null taskInst logs the specific reason
     * and returns false, so work can throw one generic "check error" exception.
     */
    public boolean check(Collection<ExecutionLogDTO> executionLogDTOList, TaskInst taskInst) {
        if (executionLogDTOList.isEmpty()) {
            logger.error("[FI-PA] TaskExecuteEngineService executionLogDTOList is empty");
            return false;
        }
        if (taskInst == null) {
            logger.error("[FI-PA] TaskExecuteEngineService taskInst is null");
            return false;
        }
        return true;
    }

    /**
     * Single-log variant of the precondition check: a null DTO or a null taskInst logs the reason
     * and returns false.
     */
    public boolean check(ExecutionLogDTO executionLogDTO, TaskInst taskInst) {
        if (executionLogDTO == null) {
            logger.error("[FI-PA] TaskExecuteEngineService executionLogDTO is null");
            return false;
        }
        if (taskInst == null) {
            logger.error("[FI-PA] TaskExecuteEngineService taskInst is null");
            return false;
        }
        return true;
    }

    /**
     * Batch entry point: every log becomes its own business group, and all groups are wrapped in
     * one manage group, which is the only task submitted.
     */
    public String work(Collection<ExecutionLogDTO> executionLogDTOList, TaskInst taskInst) {
        if (!this.check(executionLogDTOList, taskInst)) {
            logger.error("[FI-PA] TaskExecuteEngineService task check failed");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "check error");
        }

        // Must precede log creation and task building, since the rule and adjust paths read
        // executionLogDTO.getId() as the execute log id of every child log and task.
        PALogHelper.genExecutionLogId(executionLogDTOList);

        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        // A null result aborts before any sub-task registration or task creation, so nothing is
        // submitted.
        if (executionLogArr == null) {
            logger.error("[FI-PA] TaskExecute ExecutionLogArr empty error");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionLogArr empty error");
        }
        // 生成任务实例相关数据
        try {
            // Failures here are logged and swallowed, so tasks are still built and submitted,
            // possibly without the sub-task indexes, UUIDs, names or task count that
            // createTaskInst would have written onto the entries.
            this.createTaskInst(executionLogDTOList, taskInst);
        } catch (Exception e) {
            logger.error("[FI-PA] TaskExecute createTaskInst error", e);
        }

        // 创建管理任务
        PABusinessManageSequenceTaskGroup businessManageTask = this.createBusinessManageTask();

        // 创建业务处理任务 - 与执行日志是一对一关系
        for (ExecutionLogDTO executionLogDTO : executionLogDTOList) {
            // Groups are added to the manage group in the collection's iteration order.
            PABusinessSequenceTaskGroup businessTask = this.createBusinessTask(executionLogDTO);
            businessManageTask.addSubTask(businessTask);
        }

        // 提交管理任务
        IDataWorkTaskManager dataWorkTaskManager = IDataWorkTaskManager.getInstance();
        // The returned key identifies the manage group, not any of the per-log business groups
        // inside it.
        dataWorkTaskManager.submit(businessManageTask);

        // 返回任务KEY
        return businessManageTask.getTaskKey().toString();
    }

    /**
     * Single-log entry point: same steps as the batch overload, but the business group is
     * submitted directly, without a manage group, and its own key is returned.
     */
    public String work(ExecutionLogDTO executionLogDTO, TaskInst taskInst) {
        if (!this.check(executionLogDTO, taskInst)) {
            logger.error("[FI-PA] TaskExecuteEngineService task check failed");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "check error");
        }

        // Wrapping the DTO as a one-element list lets the same list-based PALogHelper and
        // createTaskInst calls serve both overloads.
        List<ExecutionLogDTO> executionLogDTOList = Collections.singletonList(executionLogDTO);
        // 生成执行日志ID并完成执行日志相关数据的填充
        PALogHelper.genExecutionLogId(executionLogDTOList);

        // 创建执行日记
        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        if (executionLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute ExecutionLogArr empty error");
            }

            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionLogArr empty error");
        }

        // 生成任务实例相关数据
        try {
            this.createTaskInst(executionLogDTOList, taskInst);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute createTaskInst error", e);
            }
        }

        // 创建业务处理任务
        PABusinessSequenceTaskGroup businessTask = this.createBusinessTask(executionLogDTO);
        // 提交业务处理任务
        IDataWorkTaskManager dataWorkTaskManager = IDataWorkTaskManager.getInstance();
        dataWorkTaskManager.submit(businessTask);
        // 返回任务KEY
        return businessTask.getTaskKey().toString();
    }

    /**
     * Fills sub-task data onto each log. Every log gets the request id and the registered flag.
     * Only registered instances also get a task count, per-entry indexes, UUIDs and names, and a
     * batch sub-task registration. Example: entries A (summary) and B (no summary) give count 3,
     * with A's rule task at index 1, A's summary task at index 2, and B's rule task at index 3.
     */
    private void createTaskInst(Collection<ExecutionLogDTO> executionLogDTOList, TaskInst taskInst) {
        for (ExecutionLogDTO executionLogDTO : executionLogDTOList) {
            // 生成任务实例
            boolean registered = taskInst.isRegistered();
            Long requestId = taskInst.getRequestId();
            List<ExecutionLogEntryDTO> entryDTOList = executionLogDTO.getEntry();

            // The request id and flag are copied even when the instance is not registered, because
            // batchCreateSimpleRuleTask passes both to every rule task.
            executionLogDTO.setTaskInstRequestId(requestId);
            executionLogDTO.setTaskInstRegistered(registered);

            // 执行步骤数
            if (registered) {
                // Each entry contributes one rule step and each summary entry one extra step, so
                // count equals the number of sub-task maps built below.
                int count = entryDTOList.size();
                // 若任务步骤里有启用汇总 步骤数+1
                for (ExecutionLogEntryDTO entryDto : entryDTOList) {
                    boolean isSummary = entryDto.isSummary();
                    if (isSummary) {
                        count++;
                    }
                }
                // taskCount is set only on this registered path; batchCreateSimpleRuleTask reads
                // it for every rule task regardless.
                executionLogDTO.setTaskCount(count);

                // 任务实例子任务下标
                int index = 0;
                // 记录子任务信息
                List<Map<String, Object>> subTaskInfoList = new ArrayList<>(16);
                // Indexes are shared across rule and summary steps and increase by one per
                // sub-task, so they form a gap-free 1..count sequence. The list built here goes to
                // TaskInstMService.batchRegisterSubTask together with the request id and count.
                for (ExecutionLogEntryDTO executionLogEntryDTO : entryDTOList) {
                    // 下标 +1 保证从1开始
                    index += 1;

                    String ruleType = executionLogEntryDTO.getRuleType();
                    String stepName = executionLogEntryDTO.getStepName();
                    // 生成业务步骤子任务UUID
                    String ruleTaskUUID = UUID.randomUUID().toString();
                    // 生成业务步骤子任务名称 eg：业务处理-规则类型-步骤名称
                    String rueTypeName = BusinessRuleStepTypeEnum.getEnum(ruleType).getRuleName();
                    // Builds the sub-task name from the localized pattern, with the rule type's
                    // display name at position 1 and the step name at position 2.
                    String ruleTaskName = String.format(ResManager.loadKDString("业务处理-%1$s-%2$s", "TaskExecuteEngineService_2", "fi-pa-business"), rueTypeName, stepName);

                    // 需要记录到子任务中的信息
                    executionLogEntryDTO.setRuleTaskIndex(index);
                    // These entry fields are the same values that are registered as sub-tasks, so
                    // running tasks and the task instance refer to the same index and UUID.
                    executionLogEntryDTO.setRuleTaskUUID(ruleTaskUUID);
                    executionLogEntryDTO.setRuleTaskName(ruleTaskName);

                    // 子任务信息
                    Map<String, Object> ruleSubTaskInfoMap = new HashMap<>(16);
                    ruleSubTaskInfoMap.put("subTaskIndex", index);
                    ruleSubTaskInfoMap.put("subTaskName", ruleTaskName);
                    // Every sub-task starts in the PREPARE status code.
                    ruleSubTaskInfoMap.put("subTaskStatus", SubTaskInstStatusEnum.PREPARE.getCodeString());
                    ruleSubTaskInfoMap.put("uuid", ruleTaskUUID);
                    // 放入任务实例子任务集合
                    subTaskInfoList.add(ruleSubTaskInfoMap);
                    // 启用汇总
                    boolean isSummary = executionLogEntryDTO.isSummary();
                    // A summary entry takes the index right after its own rule step, so the
                    // summary task runs in the slot directly following that rule.
                    if (isSummary) {
                        // 生成汇总业务步骤子任务UUID
                        index += 1;
                        String sumCalTaskUUID = UUID.randomUUID().toString();
                        // All summary sub-tasks share this one localized name; they differ only in
                        // index and UUID.
                        String sumCalTaskName = ResManager.loadKDString("汇总计算", "TaskExecuteEngineService_3", "fi-pa-business");

                        // 需要记录到子任务中的信息
                        executionLogEntryDTO.setSumCalTaskIndex(index);
                        executionLogEntryDTO.setSumCalTaskUUID(sumCalTaskUUID);
                        executionLogEntryDTO.setSumCalTaskName(sumCalTaskName);

                        // 子任务信息
                        Map<String, Object> sumSubTaskInfoMap = new HashMap<>(16);
                        // The map uses the same four keys as the rule sub-task map, so the
                        // registration receives a uniform list.
                        sumSubTaskInfoMap.put("subTaskIndex", index);
                        sumSubTaskInfoMap.put("subTaskName", sumCalTaskName);
                        sumSubTaskInfoMap.put("subTaskStatus", SubTaskInstStatusEnum.PREPARE.getCodeString());
                        sumSubTaskInfoMap.put("uuid", sumCalTaskUUID);
                        // 放入任务实例子任务集合
                        subTaskInfoList.add(sumSubTaskInfoMap);
                    }
                }

                // 批量注册任务实例子任务
                TaskInstMService.batchRegisterSubTask(requestId, count, subTaskInfoList);
            }
        }
    }

    /**
     * 创建业务全局任务，该任务会将一次业务生成的所有业务处理任务汇聚在一起完成管理
     *
     * @return 任务对象
     */
    private PABusinessManageSequenceTaskGroup createBusinessManageTask() {
        // The key is the "Manage_" prefix followed by the current epoch milliseconds.
        String taskKey = "Manage_" + System.currentTimeMillis();
        return new PABusinessManageSequenceTaskGroup(taskKey, null);
    }

    /**
     * 创建多个规则逻辑处理任务
     *
     * @param executionLogDTO 运行日志信息
     * @return 任务对象
     */
    private PABusinessSequenceTaskGroup createBusinessTask(ExecutionLogDTO executionLogDTO) {
        String taskKey = "Business_" + System.currentTimeMillis();
        // A null needLock counts as true, so the lock is skipped only when needLock is explicitly
        // false.
        boolean needLock = executionLogDTO.getNeedLock() == null || executionLogDTO.getNeedLock();
        // When no lock is needed, null is passed to the group constructor in place of a
        // ModelTaskLock.
        ModelTaskLock taskLock = needLock ? this.createTaskLock(executionLogDTO) : null;
        PABusinessSequenceTaskGroup groupTask = new PABusinessSequenceTaskGroup(taskKey, null, taskLock, executionLogDTO);
        //获取业务任务
        List<IDataAbstractWorkTask<BusinessTaskResult>> paSimpleRuleWorkTasks = this.batchCreateSimpleTask(executionLogDTO);
        // 添加到组任务
        for (IDataAbstractWorkTask<BusinessTaskResult> simpleTask : paSimpleRuleWorkTasks) {
            // Simple tasks are added in the list order produced for the execution mode, which for
            // rule tasks follows the entry order.
            groupTask.addSubTask(simpleTask);
        }
        // 返回组任务
        return groupTask;
    }

    /**
     * 批量创建简单业务逻辑任务
     *
     * @param executionLogDTO 批量任务的执行日志信息
     * @return 任务集合
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleTask(ExecutionLogDTO executionLogDTO) {
        ExecutionModeEnum executionMode = executionLogDTO.getExecutionMode();
        // Any mode other than execute, adjust and writeOff yields an empty list, so the group is
        // submitted with no sub-tasks.
        switch (executionMode) {
            case execute:
                return this.batchCreateSimpleRuleTask(executionLogDTO);
            case adjust:
                return this.batchCreateSimpleAdjustTask(executionLogDTO);
            case writeOff:
                return this.batchCreateSimpleOffTask(executionLogDTO);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * 批量创建简单业务逻辑 规则任务
     *
     * @param executionLogDTO 批量任务的执行日志信息
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleRuleTask(ExecutionLogDTO executionLogDTO) {
        // These values were set by genExecutionLogId and createTaskInst in work; this method reads
        // them and does not compute them.
        Long executeLogId = executionLogDTO.getId();
        List<ExecutionLogEntryDTO> executionLogDTOEntry = executionLogDTO.getEntry();
        int taskCount = executionLogDTO.getTaskCount();
        boolean taskInstRegistered = executionLogDTO.isTaskInstRegistered();

        List<RuleExecutionLogDTO> executionRuleLogList = new ArrayList<>(executionLogDTOEntry.size());
        for (ExecutionLogEntryDTO entryDto : executionLogDTOEntry) {
            String stepName = entryDto.getStepName();
            String ruleType = entryDto.getRuleType();
            Long ruleId = entryDto.getRuleId();
            Long businessRuleId = entryDto.getBelongBusinessRuleId();
            boolean isSummary = entryDto.isSummary();
            BigDecimal sendRate = entryDto.getSendRate();
            // The execute time and detail timestamp are taken per entry when its rule log is
            // built, not once for the whole log.
            Date executeTime = new Date();
            Long detailTime = System.currentTimeMillis();

            int ruleTaskIndex = entryDto.getRuleTaskIndex();
            String ruleTaskUUID = entryDto.getRuleTaskUUID();
            String ruleTaskName = entryDto.getRuleTaskName();

            // The summary index, UUID and name are populated only for summary entries of a
            // registered instance; other entries carry whatever the DTO holds by default.
            int sumCalTaskIndex = entryDto.getSumCalTaskIndex();
            String sumCalTaskUUID = entryDto.getSumCalTaskUUID();
            String sumCalTaskName = entryDto.getSumCalTaskName();

            // Every rule log starts in the NEW sync status.
            RuleExecutionLogDTO ruleExecutionLogDTO = new RuleExecutionLogDTO(executeLogId, stepName, ruleType, ruleId
                    , businessRuleId, isSummary, PASyncLogStatusEnum.NEW, executeTime, detailTime
                    , sendRate, ruleTaskIndex, sumCalTaskIndex, ruleTaskUUID
                    , ruleTaskName, sumCalTaskUUID, sumCalTaskName);
            // 分摊份额类型
            ruleExecutionLogDTO.setSendRateType(entryDto.getSendRateType());
            // 设置多账簿主键ID
            ruleExecutionLogDTO.setFasindexId(entryDto.getFasindexId());
            // 组织分摊比例
            ruleExecutionLogDTO.setOrgToSendRate(entryDto.getOrgToSendRate());

            executionRuleLogList.add(ruleExecutionLogDTO);
        }
        // 创建规则执行日志明细
        PALogHelper.genExecutionRuleLogId(executionRuleLogList);
        // IDs are generated first because the tasks built below read ruleExecutionLogDTO.getId()
        // as their rule log id.
        Object[] executionRuleLogArr = PALogHelper.createRuleExecutionLog(executionRuleLogList);

        // Throwing here leaves the execution log already created and sub-tasks already registered
        // by work, and nothing is submitted for this log.
        if (executionRuleLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute ExecutionRuleLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionRuleLogArr empty error");
        }

        Map<Long, Set<Long>> accountMap = executionLogDTO.getAccountMap();
        List<IDataAbstractWorkTask<BusinessTaskResult>> taskList = new ArrayList<>(executionRuleLogList.size());
        for (RuleExecutionLogDTO ruleExecutionLogDTO : executionRuleLogList) {
            String taskKey = "Rule_" + System.currentTimeMillis();
            Long executionRuleLogId = ruleExecutionLogDTO.getId();
            Long ruleId = ruleExecutionLogDTO.getRuleId();
            String ruleType = ruleExecutionLogDTO.getRuleType();
            Long businessRuleId = ruleExecutionLogDTO.getBusinessRuleId();
            // Account ids are looked up by the entry's business rule id; this gives null when the
            // map holds no key for that rule.
            Set<Long> accountIds = accountMap.get(businessRuleId);
            boolean isSummary = ruleExecutionLogDTO.isSummary();

            int ruleTaskIndex = ruleExecutionLogDTO.getRuleTaskIndex();
            String ruleTaskUUID = ruleExecutionLogDTO.getRuleTaskUUID();
            String ruleTaskName = ruleExecutionLogDTO.getRuleTaskName();

            int sumCalTaskIndex = ruleExecutionLogDTO.getSumCalTaskIndex();
            String sumCalTaskUUID = ruleExecutionLogDTO.getSumCalTaskUUID();
            String sumCalTaskName = ruleExecutionLogDTO.getSumCalTaskName();

            // Each rule task receives the parent log's task count, request id and registered flag,
            // as well as its own indexes, so it can report progress against the registered
            // sub-tasks.
            PABusinessSimpleRuleTask simpleTask = new PABusinessSimpleRuleTask(taskKey, executeLogId, executionRuleLogId, ruleId,
                    ruleType, businessRuleId, accountIds, isSummary, taskInstRegistered, taskCount
                    , ruleTaskIndex, sumCalTaskIndex, executionLogDTO.getTaskInstRequestId(), ruleTaskUUID, ruleTaskName
                    , sumCalTaskUUID, sumCalTaskName);
            // The process node log id is copied from the parent execution log onto every rule
            // task.
            simpleTask.setProcessNodeLogId(executionLogDTO.getProcessNodeLogId());

            taskList.add(simpleTask);
        }
        return taskList;
    }

    /**
     * 批量创建简单业务逻辑 调整任务
     *
     * @param executionLogDTO 批量任务的执行日志信息
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleAdjustTask(ExecutionLogDTO executionLogDTO) {
        Long executeLogId = executionLogDTO.getId();
        List<Long> businessIdList = executionLogDTO.getBusinessIdList();

        List<AdExecutionLogDTO> executionAdjustLogList = new ArrayList<>(businessIdList.size());
        // Builds one adjust log per business id, in NEW status with the current date and detail
        // time, and links each to the parent execute log id.
        for (Long businessId : businessIdList) {
            AdExecutionLogDTO adExecutionLogDTO = new AdExecutionLogDTO(executeLogId, businessId, PASyncLogStatusEnum.NEW,
                    new Date(), null, null);
            adExecutionLogDTO.setDetailTime(System.currentTimeMillis());
            executionAdjustLogList.add(adExecutionLogDTO);
        }
        // 创建调整执行日志明细
        PALogHelper.genExecutionAdjustLogId(executionAdjustLogList);
        Object[] executionAdjustLogArr = PALogHelper.createAdjustExecutionLog(executionAdjustLogList);

        // A null result aborts before any adjust task is built, so the whole group is never
        // submitted.
        if (executionAdjustLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute ExecutionAdjustLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionAdjustLogArr empty error");
        }

        List<IDataAbstractWorkTask<BusinessTaskResult>> taskList = new ArrayList<>(executionAdjustLogList.size());
        for (AdExecutionLogDTO executionAdjustLog : executionAdjustLogList) {
            String taskKey = "Adjust_" + System.currentTimeMillis();
            Long adjustLogId = executionAdjustLog.getId();
            Long adjustPk = executionAdjustLog.getAdjustPk();
            // Each adjust task gets its own log id, the adjust key read back from its log DTO, and
            // the shared execute log id.
            PABusinessSimpleAdjustTask simpleTask = new PABusinessSimpleAdjustTask(taskKey, adjustLogId, adjustPk, executeLogId);

            taskList.add(simpleTask);
        }
        return taskList;
    }

    /**
     * 批量创建简单业务逻辑 冲销任务
     *
     * @param executionLogDTO 批量任务的执行日志信息
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleOffTask(ExecutionLogDTO executionLogDTO) {
        // Write-off is not split per entry; a single task receives the whole execution log DTO.
        String taskKey = "Off_" + System.currentTimeMillis();
        PABusinessSimpleOffTask simpleTask = new PABusinessSimpleOffTask(taskKey, executionLogDTO);
        return Collections.singletonList(simpleTask);
    }

    /**
     * 根据DTO实体创建模型任务锁，含多组织共享时锁整个模型
     *
     * @param logDTO 业务日志实体
     * @return 模型&组织&期间锁对象
     */
    private ModelTaskLock createTaskLock(ExecutionLogDTO logDTO) {
        // The lock description depends only on the execution mode.
        String taskLockKeyDesc = PAExecutorHelper.buildTaskLockKeyDesc(logDTO.getExecutionMode());
        ModelTaskLock modelTaskLock = null;
        // With multi-org sharing, the lock covers the analysis model alone. Otherwise it is built
        // from the model, the log's org ids and its start period.
        if (logDTO.isIncludeMultiOrgShare()) {
            // 整个模型
            modelTaskLock = ModelTaskLock.create(logDTO.getAnalysisModel(), taskLockKeyDesc);
        } else {
            modelTaskLock = ModelTaskLock.create(logDTO.getAnalysisModel(),
                    logDTO.getOrgIds(),
                    logDTO.getStartPeriod(),
                    taskLockKeyDesc);
        }
        return modelTaskLock;
    }
}
