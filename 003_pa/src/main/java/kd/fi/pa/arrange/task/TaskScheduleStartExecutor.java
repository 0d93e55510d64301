/*
 * Starts a process-flow instance and runs it from its start node. It either creates one instance
 * record per selected period or loads an existing one. The node graph is rebuilt from the
 * ProcessModel serialized on the instance record. Calls must come in a fixed order:
 * buildProcessNodeMap first fills existProcessNode with one ProcessNode per supported task node,
 * buildProcessNode then links those entries into a graph, and initNodeState then copies saved
 * node-log states onto it. exec persists the instance state and checks that no involved analysis
 * model is locked before running. getTaskExecutor repeats the same rebuild to return the executor
 * of a single node.
 */
package kd.fi.pa.arrange.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrange.enums.ExecuteTypeEnum;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.enums.OperationEnum;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.arrangement.builder.ProcessModelBuilder;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.enums.TaskNodeTypeEnum;

public class TaskScheduleStartExecutor extends AbstractTaskExecutor{

    private static final Log logger = LogFactory.getLog(TaskScheduleStartExecutor.class);

    /**
     * Filled from the instance record inside exec and getTaskExecutor, so the value given to the
     * first constructor is replaced once an instance exists.
     */
    private Long processId;

    /**
     * Null until an instance is created or loaded. getTaskExecutor returns null while it is null.
     */
    private Long instanceId;

    /**
     * The single period of the instance being run, taken from the ProcessInstance rather than from
     * periodIds.
     */
    private Long periodId;

    /**
     * Periods chosen for a new run; createProcessInstance sorts this list in place and builds one
     * instance per entry.
     */
    private List<Long> periodIds;

    private List<Long> orgIds;

    /**
     * Copied onto each new instance. When the instance reports it as true, each task node runs on
     * its own configured orgs instead of orgIds.
     */
    private boolean asConfigured = true;

    private ExecuteTypeEnum executeTypeEnum = ExecuteTypeEnum.MANUAL;

    /**
     * Node id to unlinked ProcessNode, filled by buildProcessNodeMap and read by buildProcessNode.
     * It is never cleared, so a repeated build overwrites entries with the same ids.
     */
    private final Map<String, ProcessNode> existProcessNode = new HashMap<>(10);

    /**
     * Controls whether exec writes an execute entry to the operation log.
     */
    private boolean designerStart;

    /**
     * Used when starting from the selected periods: exec creates new instance records, and
     * designerStart is set so the run is written to the operation log.
     */
    public TaskScheduleStartExecutor(Long processId, List<Long> periodIds, ExecuteTypeEnum executeTypeEnum,List<Long> orgIds,boolean asConfigured) {
        this.processId = processId;
        this.periodIds = periodIds;
        this.executeTypeEnum = executeTypeEnum;
        this.designerStart = true;
        this.orgIds = orgIds;
        this.asConfigured = asConfigured;
    }

    /**
     * Used to resume a stored instance. No operation-log entry is written unless
     * setDesignerStart(true) is called before exec.
     */
    public TaskScheduleStartExecutor(Long instanceId) {
        this.instanceId = instanceId;
        this.designerStart = false;
    }

    @Override
    public boolean exec() {

        DLock instanceLock = null;
        try {
            DynamicObject instanceDyn;
            // A non-null instanceId means resume; otherwise new instances are created and only the
            // first saved one is run here.
            if(instanceId!=null){
                logger.info("[FI-PA-PROESSEXECUTOR] instanceid:"+instanceId);
                instanceDyn = BusinessDataServiceHelper.loadSingleFromCache(instanceId, "pa_processinstance");
            }else{
                instanceDyn = createProcessInstance(processId, periodIds);
            }

            String executeState = instanceDyn.getString("executestate");
            // Only instances that are executing, pending or not yet executed may start. Any other
            // state returns false without touching the instance.
            if (!ExecuteStateEnum.EXECUTING.getCode().equals(executeState) && !ExecuteStateEnum.PENDING.getCode().equals(executeState) && !ExecuteStateEnum.UN_EXECUTING.getCode().equals(executeState)) {
                return false;
            }

            this.instanceId = instanceDyn.getLong("id");
            this.processId = instanceDyn.getLong("process.id");
            // The graph comes from the snapshot stored on the instance, not from the current
            // process definition, so later edits to the process do not affect a running instance.
            ProcessModel processModel = (ProcessModel) SerializationUtils.deSerializeFromBase64(instanceDyn.getString("processinfo_tag"));

            this.instance = ProcessInstance.buildProcessInstance(instanceDyn);
            // The state is set in memory only; it is persisted by one of the updateInstance calls
            // below, depending on the checks.
            this.instance.setStateEnum(ExecuteStateEnum.EXECUTING);
            this.periodId = instance.getPeriod();
            TaskNode taskNode = processModel.getTaskNode();
            // Only a START root is accepted, because the graph walk and the start-node log below
            // assume the root is the start node.
            if (TaskNodeTypeEnum.START != TaskNodeTypeEnum.getEnumByCode(taskNode.getNodeType())) {
                throw new KDBizException(ResManager.loadKDString("任务流第一个节点不是开始节点，请检查任务任务流。", "TaskScheduleStartExecutor_1", "fi-pa-business", new Object[0]));
            }
            this.buildProcessNodeMap(taskNode, this.periodId, this.instanceId, this.instance);
            // Relies on buildProcessNodeMap having stored an entry under the root's node id;
            // without it buildProcessNode returns null and the following calls fail.
            this.processNode = this.buildProcessNode(taskNode, this.existProcessNode.get(taskNode.getNodeId()));
            //初始化节点状态
            this.initNodeState(this.instance.getId(), this.processNode);
            this.instance.setAllProcessNode(new HashSet<>(this.processNode.getAllNextNodeMap().values()));
            if(designerStart){
                ProcessDataHelper.saveOpLog(instanceId, OperationEnum.EXECUTE,
                        ExecuteTypeEnum.MANUAL == this.executeTypeEnum ?
                                ResManager.loadKDString("手工执行","TaskScheduleStartExecutor_5",
                                        "fi-pa-business", new Object[0]) :
                                ResManager.loadKDString("自动执行","TaskScheduleStartExecutor_6",
                                        "fi-pa-business", new Object[0]));
            }

            // A failed validate or registerTask leaves the instance pending instead of failed, so
            // it can be started again later.
            if (!validate() || !registerTask()) {
                ProcessDataHelper.updateInstance(this.instance, this.processNode, ExecuteStateEnum.PENDING);
                return false;
            }else{
                // lockAllInstanceModel either returns true or throws, so in practice the failure
                // path runs through the catch block and marks the instance as failed.
                if(this.lockAllInstanceModel(taskNode)){
                    ProcessDataHelper.updateInstance(this.instance, this.processNode, ExecuteStateEnum.EXECUTING);
                }else{
                    return false;
                }
            }

            // The start node does no work of its own; it is logged as successful before run hands
            // control to its successors.
            ProcessDataHelper.updateNodeLog(this.processNode, NodeStateEnum.EXECUTE_SUCCESS, "", this.nodeLogDyn);
            this.run();
            return true;
        } catch (Exception e) {
            // Only an instance that already has an id is marked failed. If loading or creating the
            // record failed, nothing is persisted, and the exception is rethrown as a business
            // exception.
            if (this.instance != null && this.instance.getId() != null) {
                this.instance.setExceptionMessage(e.getMessage());
                ProcessDataHelper.updateInstance(this.instance, this.processNode, ExecuteStateEnum.EXECUTE_FAIL);
            }

            logger.info("[FI-PA-PROCESSINSTANCE]:" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(StringUtils.isEmpty(e.getMessage()) ?
                    ResManager.loadKDString("任务流实例启动失败，请联系管理员。","TaskScheduleStartExecutor_0","fi-pa-business",new Object[0]) :
                    e.getMessage());
        } finally {
            if (instanceLock != null) {
                instanceLock.unlock();
            }

        }
    }


    private DynamicObject createProcessInstance(Long processId, List<Long> periodIds) {
        try {
            // The check throws if any chosen period already has an instance that is pending,
            // executing, suspended or stopping, so no record is saved in that case.
            checkExecuteProcess(processId, periodIds);
            ProcessModel processModel = ProcessModelBuilder.getInstance().build(processId);
            logger.info("[FI-PA-PROESSEXECUTOR] processModel:" + processModel.toString());
            RequestContext requestContext = RequestContext.get();
            // One timestamp batch number is shared by every instance created in this call, which
            // groups them as one run.
            String batchNo = new SimpleDateFormat("yyyyMMddHHmmssSSSSSS").format(new Date());
            List<DynamicObject> instanceDynList = new ArrayList<>(periodIds.size());
            // The list is sorted in place, so the caller's list changes as well, and instances are
            // built in ascending period-id order.
            Collections.sort(periodIds);
            for (Long period : periodIds) {
                // Each instance stores its own Base64 copy of the same model, its period, the
                // current user and the org settings, and starts in the not-executed state.
                ProcessInstance instance = new ProcessInstance(executeTypeEnum, Long.valueOf(requestContext.getCurrUserId()), period,
                        new Date(), ExecuteStateEnum.UN_EXECUTING, SerializationUtils.serializeToBase64(processModel), processId, processModel.getAnaSystemId(),orgIds,asConfigured,batchNo);
                instance.setNoticedUserIds(processModel.getNoticedUserIds());
                instance.setProcessName(processModel.getProcessName());
                instanceDynList.add(instance.getProcessInstanceDyn());
            }

            Object[] save = SaveServiceHelper.save(instanceDynList.toArray(new DynamicObject[0]));
            // The save must return one result per instance. If any is missing, creation is
            // reported as failed.
            if (save.length != instanceDynList.size()) {
                throw new KDBizException(ResManager.loadKDString("创建任务流实例失败，请联系管理员。","TaskScheduleStartExecutor_4","fi-pa-business",new Object[0]));
            } else {
                return BusinessDataServiceHelper.loadSingleFromCache(
                        Long.valueOf(((DynamicObject) save[0]).getLong("id")), "pa_processinstance");
            }
        } catch (KDBizException e) {
            logger.info("[FI-PA-PROESSEXECUTOR] createProcessInstance:" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(ResManager.loadKDString("创建任务流实例失败，请联系管理员。","TaskScheduleStartExecutor_4","fi-pa-business",new Object[0]));
        }
    }

    /**
     * Single-period check. Unlike the list version, it does not treat not-yet-executed instances
     * as conflicts. It throws with the period name when a match exists, so it only ever returns
     * true.
     */
    private boolean checkExecuteProcess(Long processId, Long periodId) {
        QFilter qFilter = new QFilter("process", "=", processId).and("period", "=", periodId);
        qFilter.and("executestate", "in", new String[]{ExecuteStateEnum.EXECUTING.getCode(), ExecuteStateEnum.PENDING.getCode(), ExecuteStateEnum.STOPPING.getCode()});
        DynamicObject processInstance = BusinessDataServiceHelper.loadSingleFromCache("pa_processinstance", new QFilter[]{
                qFilter});
        if (processInstance != null) {
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
            throw new KDBizException(String.format(ResManager.loadKDString("所选的任务流在%s中已有执行中的任务流实例。","TaskScheduleStartExecutor_7","fi-pa-business",new Object[0]), period.getString("name")));
        } else {
            return true;
        }
    }

    private boolean checkExecuteProcess(Long processId, List<Long> periodIds) {
        QFilter qFilter = new QFilter("process", "=", processId).and("period", "in", periodIds);
        qFilter.and("executestate", "in",
                new String[]{ExecuteStateEnum.UN_EXECUTING.getCode(), ExecuteStateEnum.EXECUTING.getCode(), ExecuteStateEnum.PENDING.getCode(),
        ExecuteStateEnum.STOPPING.getCode()});
        // The result is keyed by period, so several conflicting instances in one period collapse
        // to one entry. The names are then deduplicated before being joined for the message.
        Map<Object, DynamicObject> processInstanceMap = BusinessDataServiceHelper.loadFromCache("pa_processinstance",
                "period", new QFilter[]{qFilter},"period");
        if (!processInstanceMap.isEmpty()) {
            List<String> periodNames = processInstanceMap.values().stream().map(x->x.getString("period.name"))
                    .distinct().collect(Collectors.toList());
            throw new KDBizException(String.format(ResManager.loadKDString("所选的任务流在%s中已有“待执行/执行中/暂挂/终止中”的任务流实例。","TaskScheduleStartExecutor_9","fi-pa-business",new Object[0]), String.join("、",periodNames)));
        } else {
            return true;
        }
    }

    @Override
    public void run() {
        // runNext starts from the root start node built in exec. processNode must be set, so run
        // is only valid after exec or getTaskExecutor has built the graph.
        this.runNext(this.processNode);
    }

    /**
     * 校验所有实例中的分析模型是否被其他实例排斥了
     */
    public boolean lockAllInstanceModel(TaskNode taskNode){
        // Only the four node types that carry an analysis model add an id to the set. Start and
        // end nodes are ignored, and a model shared by several nodes is checked once.
        List<TaskNode> allNodesOfNext = taskNode.getAllNodesOfNext();
        Set<Long> analysisModelId = new HashSet<>(10);
        for (TaskNode node : allNodesOfNext) {
            TaskNodeTypeEnum nodeType = TaskNodeTypeEnum.getEnumByCode(node.getNodeType());
            switch (nodeType) {
                case DATA_FETCH:
                    DataFetchTaskNode dataFetchTaskNode = (DataFetchTaskNode) node;
                    analysisModelId.add(dataFetchTaskNode.getAnaModelId());
                    break;
                case BUSINESS_RULE:
                    BusinessRuleTaskNode ruleTaskNode = (BusinessRuleTaskNode) node;
                    analysisModelId.add(ruleTaskNode.getAnaModelId());
                    break;
                case RULE_GROUP:
                    RuleGroupTaskNode ruleGroupTaskNode = (RuleGroupTaskNode) node;
                    analysisModelId.add(ruleGroupTaskNode.getAnaModelId());
                    break;
                case DATA_CHECK:
                    DataCheckTaskNode checkTaskNode = (DataCheckTaskNode) node;
                    analysisModelId.add(checkTaskNode.getAnaModelId());
                    break;
                default:
                    break;
            }
        }

        Map<Object, DynamicObject> analysisModelMap = BusinessDataServiceHelper.loadFromCache(analysisModelId.toArray(), "pa_analysismodel");
        List<String> failLockNumber = new ArrayList<>(4);
        // Models without a table number are skipped, so their locks are never checked.
        Map<Long, String> tableNumberMap = analysisModelMap.values().stream().filter(dyn ->StringUtils.isNotEmpty(dyn.getString("tablenumber")))
                .collect(Collectors.toMap(dyn->dyn.getLong("id"), dyn->dyn.getString("tablenumber")));
        for (Map.Entry<Long, String> entry : tableNumberMap.entrySet()) {
            // Creating the lock object only probes for an existing lock; no lock is taken here.
            // Every locked model is collected before throwing, so the message names all of them,
            // for example two models joined by "、".
            ModelTaskLock modelTaskLock = ModelTaskLock.create(entry.getKey(), "");
            if (modelTaskLock.existsLock()) {
                failLockNumber.add(analysisModelMap.get(entry.getKey()).getString("number"));
            }
        }
        if (!failLockNumber.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("所选的任务流实例中涉及的分析模型（%s）正在执行其它任务，请稍后再试。","TaskScheduleStartExecutor_3","fi-pa-business",new Object[0]), String.join("、",failLockNumber)));
        }
        return true;
    }

    /**
     * Rebuilds the graph the same way exec does, but without the state checks, persistence or
     * instance-state change. It returns null when no instance id is set or the record no longer
     * exists.
     */
    public AbstractTaskExecutor getTaskExecutor(String nodeId){
        if(instanceId != null){
            DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingleFromCache("pa_processinstance",
                    new QFilter[]{new QFilter("id", "=", this.instanceId)});
            if (null == instanceDyn) {
                return null;
            }

            this.processId = instanceDyn.getLong("process.id");
            ProcessModel processModel = (ProcessModel) SerializationUtils.deSerializeFromBase64(instanceDyn.getString("processinfo_tag"));
            this.instance = ProcessInstance.buildProcessInstance(instanceDyn);
            this.periodId = this.instance.getPeriod();
            TaskNode taskNode = processModel.getTaskNode();
            if (TaskNodeTypeEnum.START != TaskNodeTypeEnum.getEnumByCode(taskNode.getNodeType())) {
                throw new KDBizException(ResManager.loadKDString("任务流第一个节点不是开始节点，请检查任务任务流。", "TaskScheduleStartExecutor_1", "fi-pa-business", new Object[0]));
            }
            this.buildProcessNodeMap(taskNode, this.periodId, this.instanceId, this.instance);
            this.processNode = this.buildProcessNode(taskNode, this.existProcessNode.get(taskNode.getNodeId()));
            //初始化节点状态
            this.initNodeState(this.instance.getId(), this.processNode);
            this.instance.setAllProcessNode(new HashSet<>(this.processNode.getAllNextNodeMap().values()));
            // nodeId is looked up among the nodes reachable from the start node, and that node
            // builds its executor against the freshly loaded instance.
            ProcessNode node = processNode.getNodeOfNext(nodeId);
            return node.getTaskExecutor(this.instance);
        }else {
            return null;
        }
    }

    public void buildProcessNodeMap(TaskNode taskNode,Long periodId,Long instanceId,ProcessInstance instance) {
        List<TaskNode> allNodesOfNext = taskNode.getAllNodesOfNext();
        for (TaskNode node : allNodesOfNext) {
            TaskNodeTypeEnum nodeType = TaskNodeTypeEnum.getEnumByCode(node.getNodeType());
            ProcessNode processNode = null;
            // Default orgs come from the instance, copied into a new set per node, or null if the
            // instance has none. For example, with instance orgs {1,2} and asConfigured true, a
            // fetch node configured with {3} runs on {3} only.
            Set<Long> executeOrgIds = instance.getExecuteOrgs() == null ? null: new HashSet<>(instance.getExecuteOrgs());
            switch (nodeType) {
                case DATA_FETCH:
                    DataFetchTaskNode dataFetchTaskNode = (DataFetchTaskNode) node;
                    if(instance.isAsConfigured()){
                        executeOrgIds = new HashSet<>(dataFetchTaskNode.getOrgIds());
                    }
                    processNode = new ProcessNode(dataFetchTaskNode.getNodeId(), executeOrgIds,periodId ,
                            dataFetchTaskNode.getAnaModelId(),
                            nodeType, null, null);
                    // The data-fetch and data-check nodes carry the pending-on-error flag. The
                    // rule, rule-group and data-check nodes carry the end-on-failure flag.
                    processNode.setPendingInError(dataFetchTaskNode.isPendingInError());

                    break;
                case BUSINESS_RULE:
                    BusinessRuleTaskNode ruleTaskNode = (BusinessRuleTaskNode) node;
                    if(instance.isAsConfigured()){
                        executeOrgIds = new HashSet<>(ruleTaskNode.getOrgIds());
                    }
                    processNode = new ProcessNode(ruleTaskNode.getNodeId(), executeOrgIds,periodId ,
                            ruleTaskNode.getAnaModelId(),
                            nodeType, null, null);
                    processNode.setBusinessRuleId(ruleTaskNode.getBusinessRuleId());
                    processNode.setEndInFail(ruleTaskNode.isEndInFail());
                    break;
                case RULE_GROUP:
                    RuleGroupTaskNode ruleGroupTaskNode = (RuleGroupTaskNode) node;
                    if(instance.isAsConfigured()){
                        executeOrgIds = new HashSet<>(ruleGroupTaskNode.getOrgIds());
                    }
                    processNode = new ProcessNode(ruleGroupTaskNode.getNodeId(), executeOrgIds,periodId ,
                            ruleGroupTaskNode.getAnaModelId(),
                            nodeType, null, null);
                    processNode.setRuleGroupId(ruleGroupTaskNode.getRuleGroupId());
                    processNode.setEndInFail(ruleGroupTaskNode.isEndInFail());
                    break;
                case DATA_CHECK:
                    DataCheckTaskNode checkTaskNode = (DataCheckTaskNode) node;
                    if(instance.isAsConfigured()){
                        executeOrgIds = new HashSet<>(checkTaskNode.getOrgIds());
                    }
                    processNode = new ProcessNode(checkTaskNode.getNodeId(), executeOrgIds,periodId ,
                            checkTaskNode.getAnaModelId(),
                            nodeType, null, null);
                    processNode.setCheckRuleIds(checkTaskNode.getCheckRuleIdSet());
                    processNode.setEndInFail(checkTaskNode.isEndInFail());
                    processNode.setPendingInError(checkTaskNode.isPendingInError());
                    break;
                case START:
                    // The start node is built with the root's id rather than the loop node's id,
                    // and with no orgs or analysis model.
                    processNode = new ProcessNode(taskNode.getNodeId(), null,periodId, null,
                            TaskNodeTypeEnum.getEnumByCode(taskNode.getNodeType()), null, null);
                    break;
                case END:
                    processNode = new ProcessNode(node.getNodeId(), null,periodId, null,
                            nodeType, null, null);
                    break;
                default:
                    break;
            }

            // Node types not handled in the switch produce no entry. buildProcessNode then skips
            // them when linking, so successors reachable only through such a node are left
            // unlinked.
            if (processNode != null) {
                processNode.setNodeName(node.getNodeName());
                processNode.setInstanceId(instanceId);
                this.existProcessNode.put(node.getNodeId(), processNode);
            }
        }
    }

    /**
     * Links the graph depth-first: each successor found in existProcessNode records proNode as a
     * previous node and is added to proNode's next set before recursing into it. A node reachable
     * by several paths is visited once per path, and its next set is rebuilt each time. With no
     * visited check, the recursion only ends on an acyclic graph. Returns proNode, or null if
     * either argument is null.
     */
    public ProcessNode buildProcessNode(TaskNode taskNode, ProcessNode proNode) {
        if (taskNode == null) {
            return null;
        }else {
            if (proNode == null) {
                return null;
            }else {
                List<TaskNode> nextNodes = taskNode.getNextNodes();
                if (nextNodes != null) {
                    Set<ProcessNode> nextProcessNodes = new HashSet<>(nextNodes.size());
                    proNode.setNextNodes(nextProcessNodes);
                    for (TaskNode node : nextNodes) {
                        ProcessNode nextNode = this.existProcessNode.get(node.getNodeId());
                        if (nextNode != null) {
                            nextNode.addPreviousNode(proNode);
                            nextProcessNodes.add(nextNode);
                            this.buildProcessNode(node, nextNode);
                        }
                    }
                }

                return proNode;
            }
        }
    }

    public void initNodeState(Long instanceId,ProcessNode processNode) {
        // The map is expected to cover every node linked below the start node. The query reads all
        // log rows of the instance.
        Map<String, ProcessNode> allNextNodeMap = processNode.getAllNextNodeMap();
        DataSet nodeLog = QueryServiceHelper.queryDataSet("", "pa_nodelog",
                "nodeid, executestate",
                new QFilter[]{new QFilter("instance", "=", instanceId)}, null);
        Throwable e = null;
        try {
            while(nodeLog.hasNext()) {
                Row next = nodeLog.next();
                // Log rows whose node id is not in the current graph are ignored. Nodes without a
                // log row keep the state they were built with.
                ProcessNode node = allNextNodeMap.get(next.getString("nodeid"));
                if (node != null) {
                    node.setNodeStateEnum(NodeStateEnum.getNodeStateEnum(next.getString("executestate")));
                }
            }
        } catch (Throwable t) {
            e = t;
            throw t;
        } finally {
            if (nodeLog != null) {
                if (e != null) {
                    try {
                        nodeLog.close();
                    } catch (Throwable closeException) {
                        e.addSuppressed(closeException);
                    }
                } else {
                    nodeLog.close();
                }
            }

        }

    }

    /**
     * Before exec it returns the id passed to the constructor, or null; after exec on new periods
     * it returns the first created instance.
     */
    public Long getInstanceId() {
        return instanceId;
    }

    /**
     * 是否为设计器启动，为true时启动会记录执行操作日志
     * @param designerStart    设计器启动为true，否则为false
     */
    public void setDesignerStart(boolean designerStart) {
        this.designerStart = designerStart;
    }
}
