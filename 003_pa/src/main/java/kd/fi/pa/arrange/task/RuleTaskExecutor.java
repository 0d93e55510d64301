/*
 * Runs a business rule or a rule group for one process node on a background thread and tracks it
 * through the node log. `exec` validates and registers the node, then hands this object to a
 * thread pool so that `run` does the work. `run` checks the model task lock and open data
 * adjustments, then builds a parameter map that yields execution log records and a
 * `RuleExecuteFormParam`. That form parameter loads the referenced records and checks them before
 * a task instance is registered and the engine is started. Static callbacks keyed by node log id
 * later write progress, success, failure or pending state back to the node log.
 */
package kd.fi.pa.arrange.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ModelVersionEnum;
import kd.fi.pa.enums.TaskInstExecEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

/**
 * @description 规则组执行器
 */
public class RuleTaskExecutor extends AbstractTaskExecutor {
    /**
     * Shared by the instance and static methods to log stack traces and progress percentages.
     */
    private static final Log logger = LogFactory.getLog(RuleTaskExecutor.class);

    /**
     * `instance` and `processNode` are inherited fields that later steps read, so `exec` and `run`
     * need this constructor to have set them.
     */
    public RuleTaskExecutor(ProcessInstance instance, ProcessNode processNode) {
        this.instance = instance;
        this.processNode = processNode;
    }

    /**
     * Returns false without starting any work when the inherited `validate` or no-argument
     * `registerTask` step rejects the node. Returns true once `run` has been queued on the pool.
     */
    @Override
    public boolean exec() {
        try {
            if (!validate()) {
                return false;
            }
            if (!registerTask()){
                return false;
            }
            // Only queues `run`, so a true result means the work was submitted, not finished.
            // Errors raised inside `run` are handled there and never reach this catch.
            ThreadPools.executeOnce(RuleTaskExecutor.class.getName(), this);
            return true;
        } catch (Exception e) {
            // Marks the node as ended through `onExceptionEnd`, then rethrows with the stack trace
            // text as the message so the caller sees the failure too.
            logger.info("[FI-PA] RuleExecute exec error:" + Arrays.toString(e.getStackTrace()));
            onExceptionEnd(e.getMessage());
            throw new KDBizException(Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Each early return reports through `onPendingSendMessage` and leaves the node pending. Any
     * exception is turned into `onExceptionEnd` instead of being thrown. The steps must keep their
     * order: the lock and checks come first, and the node log becomes EXECUTING only after a task
     * instance is registered.
     */
    @Override
    public void run() {
        try{
            String errorMessage = null;
            // 1 检查任务锁，判断当前组织和期间是否有执行中的任务
            errorMessage = checkTaskLock(processNode);
            // A non-empty message means another task holds the model, or some of the selected
            // orgs, for this period.
            if (StringUtils.isNotEmpty(errorMessage)) {
                onPendingSendMessage(errorMessage);
                return;
            }
            // The data adjustment check runs only for models that do not read through ClickHouse.
            // Any failure it raises falls to the catch below.
            AnalysisModelTable analysisModelTable = new AnalysisModelTable(processNode.getAnalysisModelId());
            //是否使用clickhouse取数
            if (!analysisModelTable.isUseCk()) {
                //4 检查当前组织和期间, 是否存在未结束的数据补录 或前 序任务没有完成的情况
                PADataAdjustDataUtil.checkDataAdjust(instance.getAnaSystemId(),
                        processNode.getAnalysisModelId(), processNode.getOrgIds(),
                        "bd_period", processNode.getPeriodId());
            }
            // 2 收集参数明细，规则组执行记录
            Map<String, Object> param = new HashMap<>(8);
            // The map keys are the names `PAExecutorHelper.processRuleExecute` and
            // `RuleExecuteFormParam` read. The period entity is fixed to `bd_period`.
            param.put("systemId", instance.getAnaSystemId());
            param.put("modelId", processNode.getAnalysisModelId());
            param.put("orgIds", processNode.getOrgIds());
            param.put("startPeriodId", processNode.getPeriodId());
            param.put("periodEntity", "bd_period");
            TaskNodeTypeEnum taskType = processNode.getNodeTypeEnum();
            // Both ids default to 0 and only the one matching the node type is overwritten.
            // `getBusinessKey` then treats 0 as not set, so a business rule node gets a key built
            // from the rule id alone.
            param.put("businessRuleId", 0L);//业务规则ID
            param.put("businessPlanId", 0L);//规则组ID
            if (TaskNodeTypeEnum.BUSINESS_RULE == taskType){
                param.put("businessRuleId", processNode.getBusinessRuleId());
            } else if (TaskNodeTypeEnum.RULE_GROUP == taskType){
                param.put("businessPlanId", processNode.getRuleGroupId());
            }

            // Execution records are created before the form check below, and each is tied to this
            // node's log id so the engine can link back to it.
            List<ExecutionLogDTO> executionLogDTOList = PAExecutorHelper.processRuleExecute(param);
            for (ExecutionLogDTO executionLogDTO : executionLogDTOList) {
                executionLogDTO.setProcessNodeLogId(processNode.getNodeLogId());
            }
            // Rebuilds the inputs from the same map so they can be checked. The first failing
            // check stops the run as pending.
            RuleExecuteFormParam formParam = new RuleExecuteFormParam(param);
            errorMessage = formParam.verifyRuleExec();
            if (errorMessage != null) {
                onPendingSendMessage(errorMessage);
                return;
            }

            // Registers with force true and testRegister false under a freshly generated request
            // id. A false first item carries the service's message in the `TaskInst`.
            Tuple<Boolean, TaskInst> registerResult = registerTask(formParam, true, false);
            if (Boolean.FALSE.equals( registerResult.item1)) {
                TaskInst registeredTask = registerResult.item2;
                onPendingSendMessage(registeredTask.getMessage());
                return;
            }
            TaskInst taskInst = registerResult.item2;
            Long requestId = taskInst.getRequestId();
            // The request id is stored on the node before the log update so the EXECUTING state is
            // saved with it. The static callbacks are later given this same id.
            processNode.setRequestId(requestId);
            ProcessDataHelper.updateNodeLog(processNode, NodeStateEnum.EXECUTING, "", nodeLogDyn);

            TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
            // Starts the engine with the execution records and the registered task instance.
            taskExecuteEngineService.work(executionLogDTOList, taskInst);
            // 子任务总数：各执行记录的任务数乘以组织数之和
            long taskCount = executionLogDTOList.stream()
                    .collect(Collectors.summarizingInt(x -> x.getTaskCount() * (x.getOrgIds() == null ? 0 : x.getOrgIds().length)))
                    .getSum();
            // Example: two records, one with taskCount 3 and 2 orgs and one with taskCount 1 and
            // null orgs, give 3*2 + 1*0 = 6. `updateProgress` uses this stored total as its
            // denominator.
            nodeLogDyn.set("taskcount", taskCount);
            // Stores the id of the first execution record, so this step expects
            // `processRuleExecute` to return at least one record.
            nodeLogDyn.set("execution_logpk", executionLogDTOList.get(0).getId());

            SaveServiceHelper.update(nodeLogDyn);
        } catch (Exception e) {
            logger.info("[FI-PA] RuleExecute error:" + Arrays.toString(e.getStackTrace()));
            onExceptionEnd(e.getMessage());
        }
    }

    /**
     * Recomputes the node's progress from the task management records that share `requestId`. The
     * denominator is the stored `taskcount`, or, when that is 0, the sum of all entry rows across
     * those records.
     */
    public static void updateProgress(Long nodeLogId, Long requestId) {
        DynamicObject nodeLogDyn = BusinessDataServiceHelper.loadSingleFromCache(nodeLogId, "pa_nodelog");
        // Every task management record for this request contributes its `entryentity` rows as
        // sub-tasks.
        Map<Object, DynamicObject> taskManagementMap = BusinessDataServiceHelper.loadFromCache("faf_taskmanagement",
                new QFilter[]{
                        new QFilter("requestid", "=", requestId)});
        // 统计任务管理中状态为成功的子任务数量
        long successCount = taskManagementMap.values().stream()
                .flatMap(x -> ((List<DynamicObject>) x.getDynamicObjectCollection("entryentity")).stream())
                .filter(subTask -> "3".equals(subTask.getString("subtaskstatus")))
                .count();
        long subTaskCount = nodeLogDyn.getLong("taskcount") == 0 ?
                taskManagementMap.values().stream()
                        .mapToLong(x -> x.getDynamicObjectCollection("entryentity").size()).sum() :
                nodeLogDyn.getLong("taskcount");
        // Rounds half up to a whole percent. Example: 7 successes of 9 sub-tasks gives 700 / 9 =
        // 77.8, which rounds to 78 and is saved as "78%".
        int percent = new BigDecimal(successCount).multiply(new BigDecimal("100")).divide(new BigDecimal(subTaskCount), 0, RoundingMode.HALF_UP).intValue();
        // Caps the stored value at 100% in case more sub-tasks succeed than the stored total
        // counts.
        nodeLogDyn.set("progress", Math.min(percent,100) + "%");
        nodeLogDyn.set("requestid", requestId);
        SaveServiceHelper.update(nodeLogDyn);
        logger.info(String.format("[FI-PA RuleTaskExecutor] percent: %1$s , subTaskCount : %2$s, successCount : %3$s.",
                percent, subTaskCount, successCount));
    }

    /**
     * Callback for a finished request. It rebuilds the executor from the node log id, puts the
     * request id on its node, then lets `onComplete` write the final log.
     */
    public static void updateSuccess(Long nodeLogId,Long requestId) {
        //根据日志id生成执行器
        AbstractTaskExecutor taskExecutor =  ExecutorFactory.createExecutor(nodeLogId);
        ProcessNode processNode = taskExecutor.getProcessNode();
        processNode.setRequestId(requestId);
        //执行完成之后更新执行日志
        taskExecutor.onComplete();
    }

    /**
     * Marks the node's sub-task as ended before `onExceptionEnd` records the exception message.
     * The request id is set first so the failure is stored against it.
     */
    public static void updateException(Long nodeLogId,Long requestId, Exception e) {
        //根据日志id生成执行器
        AbstractTaskExecutor taskExecutor =  ExecutorFactory.createExecutor(nodeLogId);
        ProcessNode processNode = taskExecutor.getProcessNode();
        processNode.setRequestId(requestId);
        processNode.setEndSubTask(true);
        //执行失败之后更新执行日志为失败，带上错误信息
        taskExecutor.onExceptionEnd(e.getMessage());
    }

    /**
     * Unlike the other callbacks, this one sets no request id and only sends a pending message
     * with the exception text.
     */
    public static void updatePending(Long nodeLogId, Exception e) {
        //根据日志id生成执行器
        AbstractTaskExecutor taskExecutor =  ExecutorFactory.createExecutor(nodeLogId);
        //执行中断后发送待处理消息，带上错误信息
        taskExecutor.onPendingSendMessage(e.getMessage());
    }

    /**
     * 注册任务实例
     */
    private Tuple<Boolean, TaskInst> registerTask(RuleExecuteFormParam formParam, boolean force, boolean testRegister) {
        // Each registration takes a new global id, which becomes the request id for the node and
        // for the task instance.
        Long requestId = DB.genGlobalLongId();
        boolean taskInstRegistered = false;
        Long creatorId = RequestContext.get().getCurrUserId();

        // One map per org, all sharing the single period, with both values as strings. Example:
        // orgs 101 and 102 with period 5 give two maps, orgId "101" and orgId "102", each with
        // periodId "5".
        List<Map<String, String>> orgPeriodList = formParam.orgIds.stream().map(orgId -> {
            Map<String, String> orgPeriodIdMap = new HashMap<>(4);
            orgPeriodIdMap.put("orgId", String.valueOf(orgId));
            orgPeriodIdMap.put("periodId", String.valueOf(formParam.periodId));
            return orgPeriodIdMap;
        }).collect(Collectors.toList());
        String businessKey = formParam.getBusinessKey();
        String businessInfo = formParam.getBusinessInfo();

        GenericServiceResult<String> registerTaskResult = TaskInstMService.registerTask(formParam.anaModelId, requestId,
                orgPeriodList, creatorId, force, testRegister, businessKey, businessInfo, TaskInstExecEnum.MANUAL.getCode());
        // A null success flag counts as failure, the same as false.
        if (registerTaskResult.getSuccess() != null && registerTaskResult.getSuccess()) {
            // 此处处理执行成功
            taskInstRegistered = true;
            return new Tuple<>(true, new TaskInst(taskInstRegistered, requestId));
        } else {
            String errorCode = registerTaskResult.getCode();
            TaskInst taskInst = new TaskInst(taskInstRegistered, requestId);
            // With no error code, the service message is replaced by a fixed, localized
            // submit-error text. Otherwise the service's own message is passed on.
            if (StringUtils.isEmpty(errorCode)) {
                logger.error("[FI-PA] RuleExecute TaskInst register error");
                taskInst.setMessage(ResManager.loadKDString("执行提交异常。", "RuleTaskExecutor_2", "fi-pa-business"));
                return new Tuple<>(false, taskInst);
            }
            taskInst.setMessage(registerTaskResult.getMessage());
            return new Tuple<>(false, taskInst);
        }
    }

    /**
     * 检查任务锁，判断当前组织和期间是否有执行中的任务
     * @param processNode 节点数据
     * @return 检查结果提示信息
     */
    private String checkTaskLock(ProcessNode processNode){
        // Returns null when no lock exists. Otherwise it returns a message naming the locked orgs,
        // or, when `existsLock` reports a lock but lists no org, a message that the whole model is
        // busy.
        String tips = null;
        // 收集数据锁数据
        Long analysisModelId = processNode.getAnalysisModelId();
        // The lock covers the model, all of the node's orgs and its period, with an empty string
        // as the last argument.
        ModelTaskLock modelTaskLock = ModelTaskLock.create(analysisModelId,
                processNode.getOrgIds().toArray(new Long[0]),
                processNode.getPeriodId(), "");
        List<Long> lockedOrgIdList = new ArrayList<>(16);
        // `existsLock` fills `lockedOrgIdList` with the orgs it finds locked, so the list is read
        // only after this call.
        if (modelTaskLock.existsLock(lockedOrgIdList)) {
            if (!lockedOrgIdList.isEmpty()) {
                tips = String.format(ResManager.loadKDString("所选组织%1$s正在执行其它的任务，请稍后操作或重新选择组织。", "RuleTaskExecutor_0", "fi-pa-business"), buildOrgNumberAndName(lockedOrgIdList));
            } else {
                tips = ResManager.loadKDString("分析模型正在执行任务，无法执行新的任务，可前往任务管理列表查看任务情况。", "RuleTaskExecutor_1", "fi-pa-business");
            }
            return tips;
        }
        return tips;
    }

    /**
     * Formats each org as "number: name" and joins them with commas, for example "01: North,02:
     * South". The order follows the values of the map that `loadFromCache` returns.
     */
    public String buildOrgNumberAndName(List<Long> orgIds) {
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");
        List<String> orgNumberNames = orgMap.values().stream()
                .map(dy -> String.format("%s: %s", dy.getString("number"), dy.getString("name")))
                .collect(Collectors.toList());
        return String.join(",", orgNumberNames);
    }

    /**
     * Holds the ids from the run's parameter map together with the records loaded for them. Its
     * checks return the first localized error text, or null when everything passes.
     */
    private static class RuleExecuteFormParam {
        private Long anaSystemId;
        private DynamicObject analysisSystem;
        private Long anaModelId;
        private DynamicObject analysisModel;
        private Set<Long> orgIds;
        private Map<Object, DynamicObject> orgMap;
        private Long businessPlanId;
        private DynamicObject businessPlan;
        private Long businessRuleId;
        private DynamicObject businessRule;
        private Long periodId;
        /**
         * Type of the model's period dimension. It stays null when no model is loaded and decides
         * in `verifyPeriod` whether a period is required.
         */
        private DimensionTypeEnum periodDimType;

        public RuleExecuteFormParam(Map<String, Object> param) {
            this.anaSystemId = (Long) param.get("systemId");
            this.anaModelId = (Long) param.get("modelId");
            // The map value is cast to `Set<Long>`, so `orgIds` must be placed in the map as a
            // set.
            this.orgIds = (Set<Long>) param.get("orgIds");

            this.businessPlanId = (Long) param.get("businessPlanId");
            this.businessRuleId = (Long) param.get("businessRuleId");
            this.periodId = (Long) param.get("startPeriodId");
            // Everything is loaded once at construction, and the verify methods only read these
            // fields.
            buildDynObj();
        }

        private void buildDynObj(){
            // Each record is loaded only when its id is not null. An id of 0 still passes this
            // check, so a lookup by that id is made.
            if (anaSystemId != null) {
                this.analysisSystem = BusinessDataServiceHelper.loadSingleFromCache(anaSystemId, "pa_anasystemsetting");
            }
            if (anaModelId != null) {
                this.analysisModel = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "pa_analysismodel");
            }
            if (businessPlanId != null) {
                this.businessPlan = BusinessDataServiceHelper.loadSingleFromCache(businessPlanId, "pa_businessplan");
            }
            if(businessRuleId != null) {
                this.businessRule = BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule");
            }
            if (orgIds != null) {
                this.orgMap = BusinessDataServiceHelper.loadFromCache(this.orgIds.toArray(), "bos_org");
            }
            // Finds the first dimension entry whose `necessity_dim` is the PERIOD code. If no
            // entry matches, `dimId` stays 0, and a missing dimension maps to NOTHING.
            if (analysisModel != null) {
                String necessityDim = DimensionNecessityEnum.PERIOD.getCode();
                DynamicObjectCollection dimEntryCol = this.analysisModel.getDynamicObjectCollection("dimension_entry");
                long dimId = 0L;
                for(DynamicObject dyo : dimEntryCol){
                    if(necessityDim.equals(dyo.getString("necessity_dim"))){
                        dimId = dyo.getLong("dimension_id");
                        break;
                    }
                }
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimId, "pa_dimension");
                this.periodDimType = dimension == null ? DimensionTypeEnum.NOTHING : DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            }
        }

        /**
         * The rule group id takes precedence over the business rule id, both get the "R_" prefix,
         * and a 0 or null id counts as not set. With neither set, the key is null.
         */
        public String getBusinessKey(){
            if(businessPlanId != null && businessPlanId != 0){
                return "R_" + businessPlanId;
            }else if(businessRuleId != null && businessRuleId != 0){
                return "R_" + businessRuleId;
            }
            return null;
        }

        /**
         * The check is on the loaded records rather than the ids, with the rule group again before
         * the business rule.
         */
        public String getBusinessInfo(){
            if(businessPlan != null){
                return String.format(ResManager.loadKDString("规则组：%s", "RuleTaskExecutor_3", "fi-pa-business"), businessPlan.getString("name"));
            }else if(businessRule != null){
                return String.format(ResManager.loadKDString("业务规则：%s", "RuleTaskExecutor_4", "fi-pa-business"), businessRule.getString("name"));
            }
            return null;
        }

        /**
         * The order matters: `verifyBusiPlanOrRule` reads `analysisModel` and `orgMap`, which are
         * known to be present only after the model and org checks pass.
         */
        public String verifyRuleExec(){
            String tips = null;
            if ((tips = verifyAnalysisSystem()) != null) {
                return tips;
            }
            if ((tips = verifyAnalysisModel()) != null) {
                return tips;
            }
            if ((tips = verifyOrg()) != null) {
                return tips;
            }
            if((tips = verifyBusiPlanOrRule()) != null ) {
                return tips;
            }
            tips = verifyPeriod();
            return tips;
        }

        private String verifyAnalysisSystem(){
            if (this.analysisSystem == null) {
                return ResManager.loadKDString("请填写分析体系。", "RuleTaskExecutor_5", "fi-pa-business");
            }
            // The system must be enabled, not just exist.
            if (!EnableStatusEnum.enable.getCodeString().equals(this.analysisSystem.getString("enable"))) {
                return ResManager.loadKDString("分析体系被更改已不是可用状态，请重新选择。", "RuleTaskExecutor_6", "fi-pa-business");
            }
            return null;
        }

        private String verifyAnalysisModel(){
            if (this.analysisModel == null) {
                return ResManager.loadKDString("请填写分析模型。", "RuleTaskExecutor_7", "fi-pa-business");
            } else if (!EnableStatusEnum.enable.getCodeString().equals(this.analysisModel.getString("enable"))) {
                return ResManager.loadKDString("分析模型被更改已不是可用状态，请重新选择。", "RuleTaskExecutor_8", "fi-pa-business");
            }
            // The version is read only if the model's type declares the property. A missing
            // property and any value other than the new-version code both ask for an upgrade.
            IDataEntityProperty versionField = this.analysisModel.getDynamicObjectType().getProperties().get("version");
            if (versionField == null || !ModelVersionEnum.new_version.getCodeStr().equals(this.analysisModel.getString("version"))) {
                return ResManager.loadKDString("该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。", "RuleTaskExecutor_9", "fi-pa-business");
            } else {
                // The data table is checked only for models that pass the version check.
                AnalysisModelTable analysisModelTable = new AnalysisModelTable(this.analysisModel);
                if (!analysisModelTable.isTableCreated()) {
                    return ResManager.loadKDString("该模型还没有数据表，请先建表。", "RuleTaskExecutor_10", "fi-pa-business");
                }
                return null;
            }
        }

        /**
         * Null and empty org sets both fail.
         */
        private String verifyOrg(){
            if (orgIds != null && !orgIds.isEmpty()) {
                return null;
            }
            return ResManager.loadKDString("请填写组织。", "RuleTaskExecutor_11", "fi-pa-business");
        }

        /**
         * A business rule is checked in place of a rule group when both are loaded. Each org must
         * see the selected record under the same analysis system and model, and the first org that
         * fails determines the message.
         */
        private String verifyBusiPlanOrRule() {
            QFilter baseFilter = new QFilter("analysissystem", "=", this.anaSystemId)
                    .and(new QFilter("analysismodel", "=", this.analysisModel.get("id")));

            if (this.businessRule != null) {
                // The rule's `status` must be "C" and it must be enabled before any per-org lookup
                // is made.
                if (!"C".equals(this.businessRule.getString("status"))) {
                    return ResManager.loadKDString("业务规则被更改已不是审核状态，请重新选择。", "RuleTaskExecutor_12", "fi-pa-business");
                }
                if (!EnableStatusEnum.enable.getCodeString().equals(this.businessRule.getString("enable"))) {
                    return ResManager.loadKDString("业务规则被更改已不是可用状态，请重新选择。", "RuleTaskExecutor_13", "fi-pa-business");
                }

                // The call results are not assigned, so these conditions reach the query only
                // through `baseFilter` itself.
                baseFilter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                Long businessRuleId = this.businessRule.getLong("id");
                String businessRuleName = ((OrmLocaleValue) this.businessRule.get("name")).get(Lang.get().toString());
                for (DynamicObject orgDy : this.orgMap.values()) {
                    Long orgId = orgDy.getLong("id");
                    String orgName = ((OrmLocaleValue) orgDy.get("name")).get(Lang.get().toString());
                    // `getBaseDataFilter` limits the query to business rules visible to this org.
                    // Together with the id filter, `exists` checks that this one rule is usable
                    // there.
                    QFilter[] sumFilter = new QFilter[] { baseFilter,
                            BaseDataServiceHelper.getBaseDataFilter("pa_businessrule",orgId),
                            new QFilter("id", "=", businessRuleId)};
                    if (!QueryServiceHelper.exists("pa_businessrule", sumFilter)) {
                        return String.format(ResManager.loadKDString("以下业务规则在组织：“%1$s”下不可用，请重新选择：“%2$s”。", "RuleTaskExecutor_14", "fi-pa-business"), orgName, businessRuleName);
                    }
                }
            } else if (this.businessPlan != null) {
                if (!EnableStatusEnum.enable.getCodeString().equals(this.businessPlan.getString("enable"))) {
                    return ResManager.loadKDString("规则组被更改已不是可用状态，请重新选择。", "RuleTaskExecutor_15", "fi-pa-business");
                }
                baseFilter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                Long businessPlanId = this.businessPlan.getLong("id");
                String businessPlanName = ((OrmLocaleValue) this.businessPlan.get("name")).get(Lang.get().toString());
                // Reloads the rule group to read its rule entries, which are passed to each
                // per-org check.
                DynamicObject businessPlanObj = BusinessDataServiceHelper.loadSingleFromCache(businessPlanId, "pa_businessplan");
                DynamicObjectCollection businessPlanRuleEntry = businessPlanObj.getDynamicObjectCollection("pa_businessplan_rule");

                for (DynamicObject orgDy : this.orgMap.values()) {
                    String tips = null;
                    if ((tips = verifyBusinessPlan(orgDy, baseFilter, businessPlanId, businessPlanName, businessPlanRuleEntry)) != null) {
                        return tips;
                    }
                }
            } else {
                return ResManager.loadKDString("规则组和业务规则至少需要填写一个。", "RuleTaskExecutor_16", "fi-pa-business");
            }
            return null;
        }

        /**
         * Fails first when the rule group itself is not visible to the org. Otherwise it fails
         * when any rule listed in the group is not among the org's visible rules with status "C"
         * under the same system and model.
         */
        private String verifyBusinessPlan(DynamicObject orgDy, QFilter baseFilter, Long businessPlanId, String businessPlanName, DynamicObjectCollection businessPlanRuleEntry){
            Long orgId = orgDy.getLong("id");
            String orgName = ((OrmLocaleValue) orgDy.get("name")).get(Lang.get().toString());
            QFilter[] sumFilter = new QFilter[] { baseFilter,
                    BaseDataServiceHelper.getBaseDataFilter("pa_businessplan", orgId),
                    new QFilter("id", "=", businessPlanId)};
            if (!QueryServiceHelper.exists("pa_businessplan", sumFilter)) {
                return String.format(ResManager.loadKDString("以下规则组在组织：“%1$s”下不可用，请重新选择：“%2$s”。", "RuleTaskExecutor_17", "fi-pa-business"), orgName, businessPlanName);
            }
            QFilter[] ruleOrgFilter = new QFilter[] { baseFilter,
                    new QFilter("status", "=", "C"),
                    BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", orgId)};
            // The ids of all matching rules for this org are fetched once, so each group entry is
            // checked in memory instead of with one query per entry.
            Set<Object> ruleIdSet = new HashSet<>(QueryServiceHelper.queryPrimaryKeys("pa_businessrule", ruleOrgFilter, null, -1));
            StringBuilder notMatchingBusinessRuleName = new StringBuilder();
            for (DynamicObject entryObj : businessPlanRuleEntry) {
                DynamicObject entryBusinessRule = entryObj.getDynamicObject("rulenumber");
                // An empty set marks every entry as unusable.
                if (ruleIdSet.isEmpty() || !ruleIdSet.contains(entryBusinessRule.getLong("id"))) {
                    String businessRuleName = ((OrmLocaleValue) entryBusinessRule.get("name")).get(Lang.get().toString());
                    // Each name is prefixed with a comma, and `substring(1)` below drops the first
                    // one. Example: unmatched rules A and C build ",A,C", which is shown as "A,C".
                    notMatchingBusinessRuleName.append(',').append(businessRuleName);
                }
            }
            if (notMatchingBusinessRuleName.length() > 0)
                return String.format(ResManager.loadKDString("以下业务规则在组织：“%1$s”下不可用，请重新选择：“%2$s”。", "RuleTaskExecutor_14", "fi-pa-business"), orgName, notMatchingBusinessRuleName.substring(1));
            return null;
        }

        /**
         * When the period dimension is of type DATE, a missing period is allowed. Otherwise a null
         * or 0 period id is rejected.
         */
        private String verifyPeriod(){
            boolean isDatetimeDimType = (DimensionTypeEnum.DATE == this.periodDimType);
            if (!isDatetimeDimType && (this.periodId == null || this.periodId == 0L)) {
                return ResManager.loadKDString("请填写期间。", "RuleTaskExecutor_19", "fi-pa-business");
            }

            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "pa_analysismodel");
            // The open-period check runs only when the model's period dimension is based on
            // `bd_period` or `pa_analysisperiod`.
            String entityId = PAExecutorHelper.getBaseEntityId(model, DimensionNecessityEnum.PERIOD.getCode());
            List<String> entityArr = Arrays.asList("bd_period", "pa_analysisperiod");
            if (entityArr.contains(entityId)) {
                // Checks the single period for every selected org at once. The message wording
                // depends only on whether more than one org was selected.
                if (!PeriodServiceHelper.batchCheckPeriod(anaModelId, new HashSet<>(this.orgIds), Collections.singleton(this.periodId))) {
                    if (this.orgIds.size() > 1) {
                        return ResManager.loadKDString("当前所选期间中有包含处于关闭状态的期间，请到“基础设置>期间管理”打开相应的期间。", "RuleTaskExecutor_20", "fi-pa-business");
                    } else {
                        return ResManager.loadKDString("当前期间处于关闭状态，请到“基础设置>期间管理”打开期间。", "RuleTaskExecutor_21", "fi-pa-business");
                    }
                }
            }
            return null;
        }
    }
}
