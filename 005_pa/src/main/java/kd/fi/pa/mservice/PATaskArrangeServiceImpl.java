/*
 * Implements the task-arrangement microservice. The callbacks taskSuccess, taskFail, taskPending
 * and subTaskNotify report how a task node's external work went. Each one either gets an executor
 * from ExecutorFactory by node log id and passes the outcome on, or loads and saves the node log
 * directly. executeProcess starts a manual run of a task flow, found by number, only after a fixed
 * order of checks: parameters, existence, period type, enabled and audited status, organization
 * scope, and then checkBeforeExecute. checkBeforeExecute looks for running instances, missing
 * model tables, model locks and disabled models. The class keeps no state between calls, so every
 * call reloads what it needs.
 */
package kd.fi.pa.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrange.enums.ExecuteTypeEnum;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.arrange.task.AbstractTaskExecutor;
import kd.fi.pa.arrange.task.ExecutorFactory;
import kd.fi.pa.arrange.task.TaskScheduleStartExecutor;
import kd.fi.pa.arrangement.builder.ProcessModelBuilder;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class PATaskArrangeServiceImpl implements PATaskArrangeService {

    private static final Log logger = LogFactory.getLog(PATaskArrangeServiceImpl.class);

    /**
     * Records the request id on the process node before onComplete, so the completion handling
     * sees which request finished.
     */
    @Override
    public void taskSuccess(Long nodeLogId, Long requestId, String batchNo) {
        AbstractTaskExecutor executor = ExecutorFactory.createExecutor(nodeLogId);
        ProcessNode processNode = executor.getProcessNode();
        processNode.setRequestId(requestId);
        // Only when a batch number is given is the worst data-check result of that batch copied
        // onto both the node log and the process node.
        if(StringUtils.isNotEmpty(batchNo)){
            Map<Object, DynamicObject> reportMap = BusinessDataServiceHelper.loadFromCache("faf_datacheckreport",
                    new QFilter[] { new QFilter("batchno", "=", batchNo)});
            // Each report's checkresult is parsed as an integer and sorted in descending order, so
            // the first element is the maximum; for example, results "1", "3" and "2" yield "3". A
            // value that is not numeric makes parseInt throw.
            Optional<String> max = reportMap.values().stream().map(x -> Integer.parseInt(x.getString("checkresult")))
                    .sorted(Comparator.reverseOrder()).map(String::valueOf).findFirst();
            DynamicObject nodeLogDyn = executor.getNodeLogDyn();
            nodeLogDyn.set("batchno", batchNo);
            // When the batch has no reports, the Optional is empty and a single space is stored in
            // place of a result.
            nodeLogDyn.set("checkresult", max.orElse(" "));
            processNode.setCheckResult(max.orElse(" "));
        }
        executor.onComplete();
    }

    /**
     * The endSubTask flag is set on the process node before onException, so the exception handling
     * can read it together with the request id.
     */
    @Override
    public void taskFail(Long nodeLogId, Long requestId, String errMessage, boolean endSubTask) {
        AbstractTaskExecutor executor = ExecutorFactory.createExecutor(nodeLogId);
        ProcessNode processNode = executor.getProcessNode();
        processNode.setRequestId(requestId);
        processNode.setEndSubTask(endSubTask);
        executor.onException(errMessage);
    }

    /**
     * Updates the node log's progress text from the number of finished sub-task entries that
     * belong to the given request; unlike the other callbacks, it saves the node log itself.
     */
    @Override
    public void subTaskNotify(Long nodeLogId, Long requestId) {
        DynamicObject nodeLogDyn =  BusinessDataServiceHelper.loadSingleFromCache(nodeLogId, "pa_nodelog");
        // 更新任务管理的任务部分进度
        Map<Object, DynamicObject> taskManagementMap = BusinessDataServiceHelper.loadFromCache("faf_taskmanagement",
                new QFilter[] { new QFilter("requestid", "=", requestId) });
        // Counts sub-task entries whose subtaskstatus is "3", across every task management record
        // with this request id.
        long successCount = taskManagementMap.values().stream().flatMap(x -> x.getDynamicObjectCollection("entryentity").stream())
                .filter(subTask -> "3".equals(subTask.getString("subtaskstatus"))).count();
        int subTaskCount = nodeLogDyn.getInt("taskcount");
        // The percentage is successCount × 100 / taskcount, rounded half up; for example, 7 of 12
        // gives 58.33, which becomes 58. A taskcount of zero makes the BigDecimal division throw
        // ArithmeticException.
        int percent = new BigDecimal(successCount).multiply(new BigDecimal("100")).divide(new BigDecimal(subTaskCount), 0, RoundingMode.HALF_UP).intValue();
        // Capped at 100, so a success count larger than taskcount still shows "100%".
        nodeLogDyn.set("progress", Math.min(percent, 100) + "%");
        nodeLogDyn.set("requestid", requestId);
        SaveServiceHelper.update(nodeLogDyn);
    }

    /**
     * Passes the pending message to the node's executor; the request id is not recorded here.
     */
    @Override
    public void taskPending(Long nodeLogId, String errMessage) {
        AbstractTaskExecutor executor = ExecutorFactory.createExecutor(nodeLogId);
        executor.onPendingSendMessage(errMessage);
    }

    /**
     * When asConfigured is true, the organization checks are skipped and the flow runs with the
     * organizations configured on its nodes. On success, the result carries the new process
     * instance id.
     */
    @Override
    public ServiceResult<Object> executeProcess(String taskArrangementNumber, Long periodId, boolean asConfigured, List<Long> orgIds) {
        if (StringUtils.isEmpty(taskArrangementNumber)){
            return getErrorResult(ResManager.loadKDString("参数任务流的编码为空。", "PATaskArrangeServiceImpl_7", "fi-pa-mservice", new Object[0]));
        }
        if (periodId == null){
            return getErrorResult(ResManager.loadKDString("参数会计期间ID为空。", "PATaskArrangeServiceImpl_8", "fi-pa-mservice", new Object[0]));
        }
        DynamicObject taskArrangement =  BusinessDataServiceHelper.loadSingleFromCache("pa_taskarrangement", new QFilter[]{new QFilter("number", "=", taskArrangementNumber)});
        if (taskArrangement == null){
            return getErrorResult(
                    String.format(ResManager.loadKDString("任务流/执行期间/执行组织：%s 不存在。", "PATaskArrangeServiceImpl_0", "fi-pa-mservice", new Object[0]),
                            taskArrangementNumber));
        }
        // The period is checked against the flow's period type only when the flow has one;
        // otherwise, any period id passes this step.
        if (taskArrangement.get("periodtype") != null){
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{new QFilter("id", "=", periodId).and("periodtype", "=", taskArrangement.getLong("periodtype_id"))});
            if (periodDyn == null){
                return getErrorResult(
                        String.format(ResManager.loadKDString("任务流/执行期间/执行组织：%s 不存在。", "PATaskArrangeServiceImpl_0", "fi-pa-mservice", new Object[0]),
                                periodId));
            }
        }
        //任务流禁用则不允许执行
        if ("0".equals(taskArrangement.getString("enable"))) {
            return getErrorResult(ResManager.loadKDString("任务流已被禁用，无法执行。", "PATaskArrangeServiceImpl_2", "fi-pa-mservice", new Object[0]));
        }
        // Only a flow whose status is "C" may run; the message treats this as the audited state.
        if (!"C".equals(taskArrangement.getString("status"))) {
            return getErrorResult(ResManager.loadKDString("任务流不是已审核状态，无法执行。", "PATaskArrangeServiceImpl_14", "fi-pa-mservice", new Object[0]));
        }
        // The allowed organizations are computed from the flow's configuration; they are used only
        // when asConfigured is false.
        List<Long> retainOrgIds = ProcessDataHelper.retainOrgIds(taskArrangement);
        //未选择组织且未配置组织，不允许执行
        if (!asConfigured && CollectionUtils.isEmpty(orgIds)){
            return getErrorResult(ResManager.loadKDString("请指定执行组织。", "PATaskArrangeServiceImpl_4", "fi-pa-mservice", new Object[0]));
        }
        //请选组织不属于前置条件允许执行的组织范围内，不允许执行
        if (!asConfigured && !new HashSet<>(retainOrgIds).containsAll(orgIds)){
            logger.info("[FI-PA-PATaskArrangeServiceImpl] executeProcess: orgIds" + orgIds);
            logger.info("[FI-PA-PATaskArrangeServiceImpl] executeProcess: retainOrgIds" + retainOrgIds);
            return getErrorResult(ResManager.loadKDString("执行组织不在所选的任务流每个节点配置的执行组织的交集内。", "PATaskArrangeServiceImpl_1", "fi-pa-mservice", new Object[0]));
        }
        //其它前置校验
        String errorTips = checkBeforeExecute(taskArrangement, periodId);
        if (!"success".equals(errorTips)) {
            logger.info("[FI-PA-PATaskArrangeServiceImpl] errorTips:" + errorTips);
            return getErrorResult(errorTips);
        }

        // Starts a manual run for this single period.
        TaskScheduleStartExecutor executor = new TaskScheduleStartExecutor(taskArrangement.getLong("id"),
                Collections.singletonList(periodId), ExecuteTypeEnum.MANUAL, orgIds, asConfigured);
        try {
            // When exec returns false, the error result has no message; an exception instead puts
            // its message into the result.
            boolean exec = executor.exec();
            if (exec) {
                Long instanceId = executor.getInstanceId();
                ServiceResult<Object> successResult = ServiceResult.success(instanceId);
                successResult.setMessage(ResManager.loadKDString("开始执行任务流。", "PATaskArrangeServiceImpl_3", "fi-pa-mservice", new Object[0]));
                return successResult;
            }
            return ServiceResult.error();
        } catch (Exception e) {
            logger.info("[FI-PA-PATaskArrangeServiceImpl] executeProcess: Exception" + Arrays.toString(e.getStackTrace()));
            return getErrorResult(e.getMessage());
        }
    }

    /**
     * Wraps a message in an error ServiceResult so that every failure path returns the same shape.
     */
    private ServiceResult<Object> getErrorResult(String message) {
        ServiceResult<Object> errorResult = ServiceResult.error();
        errorResult.setMessage(message);
        return errorResult;
    }

    /**
     * Runs its checks in order and returns the first failure message, or "success". The checks
     * are: no unfinished instance for this flow and period, at least one analysis model, every
     * model has a data table, no model is locked, and no model is disabled.
     */
    private String checkBeforeExecute(DynamicObject currentProcessDy, Long periodId) {
        if (currentProcessDy == null) {
            return ResManager.loadKDString("所选任务流不存在。", "PATaskArrangeServiceImpl_9", "fi-pa-mservice",
                    new Object[0]);
        }
        // The period is loaded only to put its name into the message about an existing instance.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        // An instance of the same flow and period that is executing, pending or stopping blocks a
        // new run.
        DynamicObject processInstance =
                BusinessDataServiceHelper.loadSingleFromCache("pa_processinstance", new QFilter[]{
                        new QFilter("process", "=", currentProcessDy.getLong("id")).and("period", "=", periodId).and("executestate", "in", new String[]{ExecuteStateEnum.EXECUTING.getCode(),
                                ExecuteStateEnum.PENDING.getCode(), ExecuteStateEnum.STOPPING.getCode()})});
        if (processInstance != null) {
            return String.format(ResManager.loadKDString("所选的任务流在%s中已有执行中的任务流实例。", "PATaskArrangeServiceImpl_5", "fi-pa-mservice",
                    new Object[0]), period.getString("name"));
        }
        //校验分析模型
        ProcessModel processModel = ProcessModelBuilder.getInstance().build(currentProcessDy.getLong("id"));
        Map<Object, DynamicObject> allAnalysisModel = getAllAnalysisModel(processModel.getTaskNode());
        if (allAnalysisModel == null || allAnalysisModel.isEmpty()) {
            return ResManager.loadKDString("所选的任务流关联分析模型为空。", "PATaskArrangeServiceImpl_6", "fi-pa-mservice",
                    new Object[0]);
        }
        //校验未创建表的分析模型
        Set<String> modelNumbers = new HashSet<>(allAnalysisModel.size());
        for (Map.Entry<Object, DynamicObject> entry : allAnalysisModel.entrySet()) {
            AnalysisModelTable modelTable = new AnalysisModelTable(entry.getValue());
            if (!modelTable.isTableCreated()) {
                modelNumbers.add(entry.getValue().getString("number"));
            }
        }
        if (!modelNumbers.isEmpty()) {
            StringBuilder tips = new StringBuilder();
            for (String number : modelNumbers) {
                tips.append(ResManager.loadKDString("分析模型:", "PATaskArrangeServiceImpl_10", "fi-pa-mservice", new Object[0]))
                        .append(number).append("、");
            }
            // Each entry ends with "、", and substring drops the final separator; for example,
            // models A and B give "分析模型:A、分析模型:B".
            return String.format(
                    ResManager.loadKDString("以下任务流里的分析模型未创建数据表，请先创建数据表。 %s", "PATaskArrangeServiceImpl_13", "fi-pa-mservice", new Object[0]),
                    tips.substring(0, tips.length() - 1));
        }
        //校验锁
        Set<String> lockNumberSet = new HashSet<>(allAnalysisModel.size());
        // Only models with a non-empty tablenumber are checked for locks, keyed by model id.
        Map<Long, String> tableNumberMap = allAnalysisModel.values()
                .stream()
                .filter(dyn -> StringUtils.isNotEmpty(dyn.getString("tablenumber")))
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("tablenumber")));
        for (Map.Entry<Long, String> entry : tableNumberMap.entrySet()) {
            // A lock handle is created from the model id and an empty string; an existing lock
            // means another task is already using that model.
            ModelTaskLock modelTaskLock = ModelTaskLock.create(entry.getKey(), "");
            if (modelTaskLock.existsLock()) {
                lockNumberSet.add(allAnalysisModel.get(entry.getKey()).getString("number"));
            }
        }
        if (!lockNumberSet.isEmpty()) {
            StringBuilder tips = new StringBuilder();
            for (String number : lockNumberSet) {
                tips.append(ResManager.loadKDString("分析模型:", "PATaskArrangeServiceImpl_10", "fi-pa-mservice", new Object[0]))
                        .append(number).append("、");
            }
            return String.format(
                    ResManager.loadKDString("以下任务流里的分析模型已有执行中的任务，无法执行任务流，请稍后再试。 %s", "PATaskArrangeServiceImpl_12", "fi-pa-mservice",
                            new Object[0]), tips.substring(0, tips.length() - 1));
        }
        //校验所有分析模型是否禁用
        boolean disableModel = allAnalysisModel.values().stream().anyMatch(x -> "0".equals(x.getString("enable")));
        if (disableModel) {
            return ResManager.loadKDString("所选任务流里的分析模型被禁用，无法执行任务流。", "PATaskArrangeServiceImpl_11", "fi-pa-mservice", new Object[0]);
        }
        return "success";
    }

    /**
     * 获取所有后续节点关联的分析模型
     */
    private Map<Object, DynamicObject> getAllAnalysisModel(TaskNode taskNode){
        // A missing root node yields an empty map, which checkBeforeExecute reports as a flow with
        // no analysis models.
        if (taskNode == null){
            return Collections.emptyMap();
        }
        // Walks every node that follows the root and collects the analysis model id of each
        // data-fetch, business-rule, rule-group and data-check node; nodes of any other type add
        // nothing.
        List<TaskNode> allNodesOfNext = taskNode.getAllNodesOfNext(); 
        Set<Long> analysisModelId = new HashSet<>(10);
        for (TaskNode node : allNodesOfNext){
            TaskNodeTypeEnum nodeType = TaskNodeTypeEnum.getEnumByCode(node.getNodeType());
            switch (nodeType){
                case DATA_FETCH:
                    DataFetchTaskNode dataFetchTaskNode = (DataFetchTaskNode)node;
                    analysisModelId.add(dataFetchTaskNode.getAnaModelId());
                    break;
                case BUSINESS_RULE:
                    BusinessRuleTaskNode ruleTaskNode = (BusinessRuleTaskNode)node;
                    analysisModelId.add(ruleTaskNode.getAnaModelId());
                    break;
                case RULE_GROUP:
                    RuleGroupTaskNode ruleGroupTaskNode = (RuleGroupTaskNode)node;
                    analysisModelId.add(ruleGroupTaskNode.getAnaModelId());
                    break;
                case DATA_CHECK:
                    DataCheckTaskNode checkTaskNode = (DataCheckTaskNode)node;
                    analysisModelId.add(checkTaskNode.getAnaModelId());
                    break;
                default:break;
            }
        }
        // The set removes ids shared by several nodes, so each model is loaded once.
        return BusinessDataServiceHelper.loadFromCache(analysisModelId.toArray(), "pa_analysismodel");
    }
}
