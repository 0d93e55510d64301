/*
 * Records and reads the run history of process-arrangement instances: operation logs, node run
 * logs, and the instance record's log text, state, duration and progress. Node and instance
 * updates append messages to the "log_tag" field. For business-rule and rule-group nodes, each
 * message can be prefixed with bill numbers from task management records that match the node's
 * request id. loadProcessNodeMap rebuilds a per-node view by deserializing the process model
 * stored on the instance and joining node logs with rule execution logs through buildRuleTask.
 * calcDurationText formats the elapsed time for both updates, and retainOrgIds intersects the
 * organizations set on arrangement nodes.
 */
package kd.fi.pa.arrange.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.enums.OperationEnum;
import kd.fi.pa.arrange.model.OperationLog;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.arrange.model.ProcessNodeLog;
import kd.fi.pa.arrange.model.RuleStep;
import kd.fi.pa.arrange.model.RuleTaskModel;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.enums.DataReviewRuleTypeEnum;
import kd.fi.pa.enums.ExecutionStatusEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 辅助类
 */
public class ProcessDataHelper {

    /**
     * Private constructor; every member is static.
     */
    private ProcessDataHelper(){}

    /**
     * Builds one operation log stamped with the current time and returns true only when the save
     * call returns a non-null, non-empty array.
     */
    public static boolean saveOpLog(Long instanceId, OperationEnum operationEnum, String remark) {
        DynamicObject operationLogDyn = OperationLog.getOperationLogDyn(instanceId, operationEnum, new Date(), remark);
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{operationLogDyn});
        return save != null && save.length > 0;
    }

    /**
     * 根据任务实例ID集合，保存操作日志
     * @param instanceIdSet     任务实例ID集合
     * @param operationEnum     操作类型
     * @param remark            备注
     */
    public static void saveOpLog(Set<Long> instanceIdSet, OperationEnum operationEnum, String remark) {
        // One timestamp is taken for the whole batch, so every log saved here carries the same
        // operate time.
        Date now = new Date();
        List<DynamicObject> opLogList = new ArrayList<>(instanceIdSet.size());
        for(Long instanceId : instanceIdSet) {
            DynamicObject opLog = OperationLog.getOperationLogDyn(instanceId, operationEnum, now, remark);
            opLogList.add(opLog);
        }
        // All records are saved in one call, and unlike the single-id overload the save result is
        // not returned.
        SaveServiceHelper.save(opLogList.toArray(new DynamicObject[0]));
    }

    /**
     * 根据任务实例ID，查询最后一条操作日志
     * @param instanceId    任务实例id
     * @return  操作类型
     */
    public static OperationEnum getLatestOpLog(Long instanceId) {
        OperationEnum result = null;
        // Sorting by operatetime descending makes element 0 the most recent operation of the
        // instance.
        DynamicObjectCollection logCollection = QueryServiceHelper.query("pa_operationlog"
                , "operation"
                , new QFilter[]{ new QFilter("instance", QCP.equals, instanceId) }
                , "operatetime desc");
        // With no operation log for the instance the method returns null.
        if(logCollection!=null && !logCollection.isEmpty()) {
            result = OperationEnum.getOperationEnum(logCollection.get(0).getString("operation"));
        }
        return result;
    }

    /**
     * 根据任务实例ID，查询运行终止操作日志
     * @param instanceId    任务实例id
     * @return  true：存在运行终止的操作日志；false：不存在运行终止的操作日志
     */
    public static boolean getTerminationOpLog(Long instanceId) {
        boolean result = false;
        // Only existence matters, so the query filters on the instance and the termination code
        // and applies no ordering.
        DynamicObjectCollection logCollection = QueryServiceHelper.query("pa_operationlog"
                , "operation"
                , new QFilter[]{
                        new QFilter("instance", QCP.equals, instanceId)
                        .and("operation", QCP.equals, OperationEnum.TERMINATION.getCode())
                }
                , null);
        if(logCollection!=null && !logCollection.isEmpty()) {
            result = true;
        }
        return result;
    }

    /**
     * 根据节点标识和任务实例id，获取对应的执行日志
     *
     * @param nodeId     节点标识
     * @param instanceId 任务实例id
     * @return 执行日志对象
     */
    public static DynamicObject getNodeLog(String nodeId, Long instanceId) {
        // Loads the full node log record matching both node id and instance, the form that
        // updateNodeLog edits and writes back.
        return BusinessDataServiceHelper.loadSingle("pa_nodelog", new QFilter[]{
                new QFilter("nodeid", QCP.equals, nodeId).and("instance", QCP.equals, instanceId)
        });
    }


    /**
     * 更新任务节点运行日志
     * @param processNode   任务节点类
     * @param nodeStateEnum 任务节点状态
     * @param logMessage    操作消息
     * @param nodeLogDyn    待更新的任务节点运行日志
     */
    public static void updateNodeLog(ProcessNode processNode, NodeStateEnum nodeStateEnum,
                                     String logMessage, DynamicObject nodeLogDyn) {
        // The in-memory node state is set first and whether or not a message is given;
        // updateInstance computes progress from these in-memory node states.
        processNode.setNodeStateEnum(nodeStateEnum);
        Long requestId = processNode.getRequestId();
        // An empty message leaves log_tag unchanged, but end time, duration, state and progress
        // are still written below.
        if (StringUtils.isNotEmpty(logMessage)) {
            // 若任务节点类型是交互规则或规则组且执行失败，按任务管理单据编号拼接日志
            if(requestId!=null && NodeStateEnum.EXECUTE_FAIL == nodeStateEnum
                    && (TaskNodeTypeEnum.BUSINESS_RULE == processNode.getNodeTypeEnum()
                    || TaskNodeTypeEnum.RULE_GROUP == processNode.getNodeTypeEnum())) {
                // Bill-number prefixes are used only for a failed business-rule or rule-group node
                // that has a request id, found through task management records with that request
                // id.
                Map<Object, DynamicObject> taskManagementMap = BusinessDataServiceHelper.loadFromCache("faf_taskmanagement"
                        , new QFilter[] { new QFilter("requestid", QCP.equals, requestId) });
                if(!taskManagementMap.isEmpty()) {
                    List<String> collect = taskManagementMap.values().stream().map(x -> x.getString("billno")).collect(Collectors.toList());
                    for(String billNo : collect) {
                        // One line per bill number, each repeating the message; for bills A and B
                        // with message m this appends "A: m" and "B: m" on separate lines.
                        nodeLogDyn.set("log_tag", nodeLogDyn.getString("log_tag") + billNo + ": " + logMessage + "\n");
                    }
                }else {
                    // No task management record matched, so the message is appended with a leading
                    // space only.
                    nodeLogDyn.set("log_tag", nodeLogDyn.getString("log_tag") + " " +logMessage+ "\n");
                }
            }else {
                nodeLogDyn.set("log_tag", nodeLogDyn.getString("log_tag") + " " +logMessage+ "\n");
            }
        }
        // The request id is written only when the node has one, so an existing value on the record
        // is kept otherwise.
        if(requestId!=null) {
            nodeLogDyn.set("requestid", requestId);
        }
        // Duration runs from the record's own starttime to now and is rendered as hh:mm:ss by
        // calcDurationText.
        Date endTime = new Date();
        nodeLogDyn.set("endtime", endTime);
        Date startTime = nodeLogDyn.getDate("starttime");
        nodeLogDyn.set("costtime", calcDurationText(startTime, endTime));
        nodeLogDyn.set("executestate", nodeStateEnum.getCode());
        // Progress is forced to 100% only on success; other states leave the stored progress as it
        // was.
        if(NodeStateEnum.EXECUTE_SUCCESS == nodeStateEnum) {
            nodeLogDyn.set("progress", "100%");
        }
        SaveServiceHelper.update(nodeLogDyn);
    }

    /**
     * 更新任务实例还有总进度和总状态
     * @param instance 任务实例
     * @param processNode 任务节点
     * @param stateEnum 待更新的状态
     */
    public static void updateInstance(ProcessInstance instance, ProcessNode processNode, ExecuteStateEnum stateEnum) {
        // Loads the instance record by id through the cache, and all edits below are written back
        // in the single update at the end.
        DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingleFromCache(instance.getId(),
                "pa_processinstance");
        String logMessage = processNode.getLogMessage();
        // 若任务节点类型是交互规则或规则组，需要请求requestid，获取任务管理对象的发起规则单据编号来拼接日志，便于查看规则日志
        if (StringUtils.isNotEmpty(logMessage)) {
            // Unlike updateNodeLog, this bill-number lookup runs for any state and does not check
            // the request id for null first.
            if (TaskNodeTypeEnum.BUSINESS_RULE == processNode.getNodeTypeEnum() || TaskNodeTypeEnum.RULE_GROUP == processNode.getNodeTypeEnum()) {
                Map<Object, DynamicObject> taskManagementMap = BusinessDataServiceHelper.loadFromCache("faf_taskmanagement"
                        , new QFilter[] { new QFilter("requestid", QCP.equals, processNode.getRequestId()) });
                if (!taskManagementMap.isEmpty()) {
                    List<String> collect = taskManagementMap.values().stream().map(x -> x.getString("billno")).collect(Collectors.toList());
                    // Adds one localized line per bill number, filled with node name, bill number
                    // and message.
                    for (String billNo : collect) {
                        instanceDyn.set("log_tag", instanceDyn.getString("log_tag")
                                + String.format(ResManager.loadKDString("节点%1$s中任务%2$s: %3$s \n",
                                "ProcessDataHelper_3", "fi-pa-business", new Object[0]), processNode.getNodeName(), billNo, logMessage));
                    }
                } else {
                    instanceDyn.set("log_tag", instanceDyn.getString("log_tag")
                            + String.format(ResManager.loadKDString("节点%1$s中: %2$s \n",
                            "ProcessDataHelper_4", "fi-pa-business", new Object[0]), processNode.getNodeName(), logMessage));
                }
            } else {
                // For other node types the message fills the second placeholder of a localized
                // template after the node name.
                instanceDyn.set("log_tag", instanceDyn.getString("log_tag")
                        + String.format(ResManager.loadKDString("节点%1$s中任务%2$s \n",
                        "ProcessDataHelper_5", "fi-pa-business", new Object[0]), processNode.getNodeName(), logMessage));
            }
        }

        // 更新异常信息
        if (StringUtils.isNotEmpty(instance.getExceptionMessage())) {
            // The instance's exception message is appended on its own line after any node message.
            instanceDyn.set("log_tag", instanceDyn.getString("log_tag") + "\n" + instance.getExceptionMessage());
        }

        // A null state leaves state, end time and duration untouched, while log text, node name
        // and progress are still updated.
        if (stateEnum != null) {
            instance.setStateEnum(stateEnum);
            // End time and duration are written only for the two terminal states, success and
            // failure.
            if (ExecuteStateEnum.EXECUTE_FAIL == stateEnum || ExecuteStateEnum.EXECUTE_SUCCESS == stateEnum) {
                Date endTime = new Date();
                instanceDyn.set("endtime", endTime);
                Date startTime = instanceDyn.getDate("starttime");
                instanceDyn.set("costtime", calcDurationText(startTime, endTime));
            }
            instanceDyn.set("executestate", stateEnum.getCode());
        }

        // 更新进度
        instanceDyn.set("nodename", processNode.getNodeName());
        if (ExecuteStateEnum.EXECUTE_SUCCESS == stateEnum) {
            // 任务执行成功时进度为100%
            instanceDyn.set("progress", "100%");
        } else {
            // Progress counts nodes already succeeded or failed, subtracts one from that count
            // (floored at 0) and divides by the node total minus two, rounding half up; for 8
            // nodes with 3 finished, (3-1)*100/6 = 33.33 gives 33%.
            Collection<ProcessNode> allProcessNode = instance.getAllProcessNode();
            //已执行完（成功/失败）的任务节点占总计提交任务节点的百分比
            long successCount = Math.max(allProcessNode.stream().filter(x ->
                    NodeStateEnum.EXECUTE_SUCCESS == x.getNodeStateEnum() ||
                        NodeStateEnum.EXECUTE_FAIL == x.getNodeStateEnum()).count() - 1L, 0);
            int percent = new BigDecimal(successCount).multiply(new BigDecimal("100"))
                .divide(new BigDecimal(allProcessNode.size() - 2), 0, RoundingMode.HALF_UP).intValue();
            // The percentage is capped at 100 before the percent sign is added.
            instanceDyn.set("progress", Math.min(percent, 100) + "%");
        }
        SaveServiceHelper.update(instanceDyn);
    }

    /**
     * 根据任务实例id，组装节点日志
     * @param instanceId    任务实例id
     * @return  节点日志
     */
    public static Map<String, ProcessNodeLog> loadProcessNodeMap(Long instanceId) {
        // Collects every node log of the instance, and each becomes one entry of the result.
        Map<Object, DynamicObject> nodeLogMap = BusinessDataServiceHelper.loadFromCache("pa_nodelog",
                new QFilter[]{ new QFilter("instance", QCP.equals, instanceId) });
        DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingle(instanceId, "pa_processinstance");
        // Node names come from the process model snapshot serialized in Base64 on the instance,
        // not from the log records.
        ProcessModel processModel = (ProcessModel)SerializationUtils.deSerializeFromBase64(instanceDyn.getString("processinfo_tag"));
        // Node ids must be unique across getAllNodesOfNext, since Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, TaskNode> nodeMap = processModel.getTaskNode().getAllNodesOfNext().stream()
            .collect(Collectors.toMap(TaskNode::getNodeId, Function.identity()));
        Map<String, ProcessNodeLog> result = new HashMap<>(nodeLogMap.size());
        for (Map.Entry<Object, DynamicObject> entry : nodeLogMap.entrySet()) {
            DynamicObject nodeLogDyn = entry.getValue();
            String nodeType = nodeLogDyn.getString("nodetype");
            String nodeId = nodeLogDyn.getString("nodeid");
            // Each logged node id must exist in the deserialized model, because the node name is
            // read from the matched task node.
            TaskNode taskNode = nodeMap.get(nodeId);
            ProcessNodeLog processNodeLog = new ProcessNodeLog(TaskNodeTypeEnum.getEnumByCode(nodeType)
                , NodeStateEnum.getNodeStateEnum(nodeLogDyn.getString("executestate"))
                , nodeLogDyn.getString("progress")
                , taskNode.getNodeName());
            processNodeLog.setCheckResult(nodeLogDyn.getString("checkresult"));

            // 若任务节点类型是交互规则，需要查询对应的规则执行日志，组装该节点的规则清单，组装规则步骤清单
            if (TaskNodeTypeEnum.BUSINESS_RULE.getCode().equals(nodeType) && taskNode instanceof BusinessRuleTaskNode) {
                BusinessRuleTaskNode ruleTaskNode = (BusinessRuleTaskNode) taskNode;
                // Rule execution logs are joined to this node through the node log's
                // execution_logpk.
                Map<Object, DynamicObject> ruleExecLogMap = BusinessDataServiceHelper.loadFromCache("pa_ruleexeclog",
                        new QFilter[]{new QFilter("execution_logpk", QCP.equals, nodeLogDyn.getLong("execution_logpk"))});
                // 当前任务节点下对应的规则执行日志
                Map<Long, DynamicObject> ruleLogMap = ruleExecLogMap.values().stream()
                        .collect(Collectors.toMap(x -> x.getLong("rule_pk"), java.util.function.Function.identity()));
                Long businessRuleId = ruleTaskNode.getBusinessRuleId();
                // A business-rule node gives one rule model, and the node's display name is the
                // rule's name.
                DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule");
                processNodeLog.setShowName(ruleDyn.getString("name"));
                processNodeLog.addRuleTaskModel(buildRuleTask(ruleDyn, ruleLogMap));
            }
            //若任务节点类型是规则组，需要查询对应的规则组，并查询对应的规则执行日志，组装该节点的规则清单，组装规则步骤清单
            else if (TaskNodeTypeEnum.RULE_GROUP.getCode().equals(nodeType) && taskNode instanceof RuleGroupTaskNode) {
                // Same execution log join as the business-rule branch, shared by every rule in the
                // group.
                Map<Object, DynamicObject> ruleExecLogMap = BusinessDataServiceHelper.loadFromCache("pa_ruleexeclog",
                        new QFilter[]{new QFilter("execution_logpk", QCP.equals, nodeLogDyn.getLong("execution_logpk"))});
                // 当前任务节点下对应的规则执行日志
                Map<Long, DynamicObject> ruleLogMap = ruleExecLogMap.values().stream()
                        .collect(Collectors.toMap(x -> x.getLong("rule_pk"), java.util.function.Function.identity()));
                RuleGroupTaskNode groupTaskNode = (RuleGroupTaskNode)taskNode;
                Long ruleGroupId = groupTaskNode.getRuleGroupId();
                // The rule group is a pa_businessplan record whose name becomes the display name
                // and whose rule entries list the rules.
                DynamicObject planDyn = BusinessDataServiceHelper.loadSingleFromCache(ruleGroupId, "pa_businessplan");
                DynamicObjectCollection ruleEntryCollection = planDyn.getDynamicObjectCollection("pa_businessplan_rule");
                processNodeLog.setShowName(planDyn.getString("name"));
                // One rule model per entry, in entry order, each matched against the same rule log
                // map.
                for (DynamicObject ruleEntry : ruleEntryCollection) {
                    DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingleFromCache(ruleEntry.getLong("rulenumber.id"), "pa_businessrule");
                    processNodeLog.addRuleTaskModel(buildRuleTask(ruleDyn, ruleLogMap));
                }
            }
            // Results are keyed by node id, so a later log with the same node id replaces an
            // earlier one.
            result.put(nodeLogDyn.getString("nodeid"), processNodeLog);
        }
        return result;
    }

    /**
     * 创建规则
     * @param ruleDyn   交互规则
     * @param ruleLogMap   交互规则执行日志map
     * @return  返回规则模型
     */
    private static RuleTaskModel buildRuleTask(DynamicObject ruleDyn
            , Map<Long, DynamicObject> ruleLogMap) {
        // Each step's log key comes from PARuleHelper.getRuleIdByHandleType, and a step without a
        // matching log is shown as NEW.
        RuleTaskModel ruleTask = new RuleTaskModel(ruleDyn.getString("name"));
        DynamicObjectCollection stepEntry = ruleDyn.getDynamicObjectCollection("stepentry");
        // With no step entries the rule has no steps and falls to NEW below, because allMatch on
        // an empty stream is true.
        if (stepEntry != null) {
            for (DynamicObject step : stepEntry) {
                long stepId = PARuleHelper.getRuleIdByHandleType(step, step.getString("cardhandletype"));
                ruleTask.addRuleSteps(new RuleStep(step.getString("cardstepname")
                        , DataReviewRuleTypeEnum.getEnumByCode(step.getString("cardhandletype"))
                        , (ruleLogMap.get(stepId) == null)? ExecutionStatusEnum.NEW :
                                ExecutionStatusEnum.getExecuteStateEnum(ruleLogMap.get(stepId).getString("execution_status"))));
            }
        }
        List<RuleStep> ruleSteps = ruleTask.getRuleSteps();
        // Rule status precedence: any FAIL, else any EXECUTING, else all NEW, else all SUCCESS,
        // else OTHER; a mix of SUCCESS and NEW steps therefore gives OTHER.
        if (ruleSteps.stream().anyMatch((step) -> step.getStatusEnum() == ExecutionStatusEnum.FAIL)) {
            ruleTask.setRuleStatusEnum(ExecutionStatusEnum.FAIL);
        } else if (ruleSteps.stream().anyMatch((step) -> step.getStatusEnum() == ExecutionStatusEnum.EXECUTING)) {
            ruleTask.setRuleStatusEnum(ExecutionStatusEnum.EXECUTING);
        } else if (ruleSteps.stream().allMatch((step) -> step.getStatusEnum() == ExecutionStatusEnum.NEW)) {
            ruleTask.setRuleStatusEnum(ExecutionStatusEnum.NEW);
        } else if (ruleSteps.stream().allMatch((step) -> step.getStatusEnum() == ExecutionStatusEnum.SUCCESS)) {
            ruleTask.setRuleStatusEnum(ExecutionStatusEnum.SUCCESS);
        }else {
            ruleTask.setRuleStatusEnum(ExecutionStatusEnum.OTHER);
        }
        return ruleTask;
    }

    /**
     * 计算耗时
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 耗时文本
     */
    public static String calcDurationText(Date startTime, Date endTime) {
        StringBuilder sb = new StringBuilder();
        // Splits the millisecond difference into hours, minutes and seconds, dropping leftover
        // milliseconds; 3,725,000 ms gives 1 h, then 2 min, then 5 s, which is "01:02:05".
        long milliseconds = endTime.getTime() - startTime.getTime();
        // 时
        long hours = milliseconds / (1000 * 60 * 60);
        // Hours do not wrap at 24 and can exceed two digits, e.g. 100 hours prints as "100".
        if (hours > 0) {
            sb.append(String.format("%02d", hours)).append(":");
        } else {
            sb.append("00:");
        }
        milliseconds = milliseconds % (1000 * 60 * 60);
        // 分
        long minutes = milliseconds / (1000 * 60);
        // A negative difference makes every part zero or negative, so the greater-than-zero checks
        // render it as "00:00:00".
        if (minutes > 0) {
            sb.append(String.format("%02d", minutes)).append(":");
        } else {
            sb.append("00:");
        }
        milliseconds = milliseconds % (1000 * 60);
        // 秒
        long seconds = milliseconds / 1000;
        if (seconds > 0) {
            sb.append(String.format("%02d", seconds));
        } else {
            sb.append("00");
        }
        return sb.toString();
    }

    /**
     * 依据顺序遍历节点对应的执行组织，取交集
     * @param taskArrangement   任务提交表
     * @return  交集组织
     */
    public static List<Long> retainOrgIds(DynamicObject taskArrangement) {
        // A null arrangement yields an empty list.
        List<Long> retainOrgIds = new ArrayList<>(10);
        if(taskArrangement==null) {
            return retainOrgIds;
        }
        DynamicObjectCollection nodeEntry = taskArrangement.getDynamicObjectCollection("nodeentryentity");
        // Only nodes with a non-empty organization collection add a list, so a node without
        // organizations does not narrow the intersection.
        List<List<Long> > orgIdsList = new ArrayList<>(nodeEntry.size());
        for(DynamicObject entry : nodeEntry) {
            TaskNodeTypeEnum typeEnum = TaskNodeTypeEnum.getEnumByCode(entry.getString("nodetype"));
            switch (typeEnum) {
                case BUSINESS_RULE:
                case RULE_GROUP: {
                    DynamicObjectCollection executeOrg = entry.getDynamicObjectCollection("executeorg");
                    if(!CollectionUtils.isEmpty(executeOrg)){
                        // Organization ids are read from the fbasedataid_id field of each
                        // multi-select base data entry.
                        orgIdsList.add(executeOrg.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList()));
                    }
                    break;
                }
                case DATA_FETCH: {
                    DynamicObjectCollection fetchDataOrg = entry.getDynamicObjectCollection("fetchdataorg");
                    if(!CollectionUtils.isEmpty(fetchDataOrg)){
                        orgIdsList.add(fetchDataOrg.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList()));
                    }
                    break;
                }
                case DATA_CHECK: {
                    DynamicObjectCollection checkOrg = entry.getDynamicObjectCollection("checkorg");
                    if(!CollectionUtils.isEmpty(checkOrg)){
                        orgIdsList.add(checkOrg.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList()));
                    }
                    break;
                }
                default: {
                    // 其他节点类型没有组织
                    break;
                }
            }
        }

        // The first list becomes the result itself and later lists are intersected into it by
        // retainAll; [1,2,3], [2,3,4], [3,5] give [3], and no lists at all give the empty list.
        for(int i=0;i<orgIdsList.size();i++) {
            if(i == 0) {
                retainOrgIds = orgIdsList.get(0);
                continue;
            }
            retainOrgIds.retainAll(orgIdsList.get(i));
        }
        return retainOrgIds;
    }
}
