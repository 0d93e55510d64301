/*
 * Turns a stored process record into a ProcessModel whose task graph is reached from its start
 * node. build(Long) loads the record and hands it to build(DynamicObject), which copies header
 * fields and id lists and then calls buildStartTaskNode. That method turns node rows into a map
 * keyed by node id and links each node's next and previous lists from relation rows. It then picks
 * a START node and rejects any loop reachable from it. The getAllNodeMapOfProcess overloads run
 * the same map-and-link steps but skip the start lookup and the loop check.
 */
package kd.fi.pa.arrangement.builder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.EndTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.StartTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.enums.TaskNodeTypeEnum;

public class ProcessModelBuilder {

    private static final Log logger = LogFactory.getLog(ProcessModelBuilder.class);

    private ProcessModelBuilder() {}

    /**
     * Holder idiom: the JVM creates INSTANCE only when getInstance first touches this nested
     * class, and class initialisation makes that creation thread-safe without locking.
     */
    private static class ProcessModelBuilderHolder {
        private static final ProcessModelBuilder INSTANCE = new ProcessModelBuilder();
    }

    public static ProcessModelBuilder getInstance() {
        return ProcessModelBuilderHolder.INSTANCE;
    }

    /**
     * Every exception is caught, including the not-found one thrown here. Its stack trace is
     * logged at info level and it is rethrown as a new KDBizException that carries only the
     * message, so callers lose the original cause.
     */
    public ProcessModel build(Long processId) {
        try {
            DynamicObject processDy = BusinessDataServiceHelper.loadSingle(processId, "pa_taskarrangement");
            if (processDy == null) {
                throw new KDBizException("[ProcessModelBuilder#build] processId is not exist...");
            }
            return build(processDy);
        } catch(Exception exception) {
            logger.info("[FI-PA-ProcessModelBuilder] build:" + Arrays.toString(exception.getStackTrace()));
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * The anasystem, creator and periodtype references are dereferenced without a null check.
     * Process roles are kept as string ids, while every other id list holds Long values.
     */
    public ProcessModel build(DynamicObject processDy) {
        ProcessModel processModel = new ProcessModel();
        processModel.setProcessId(processDy.getLong("id"));
        processModel.setProcessNumber(processDy.getString("number"));
        processModel.setProcessName(processDy.getString("name"));
        processModel.setAnaSystemId(processDy.getDynamicObject("anasystem").getLong("id"));
        processModel.setProcessManagerIds(getPKsByMulBaseData(processDy.getDynamicObjectCollection("processmanager")));
        processModel.setNoticedUserIds(getPKsByMulBaseData(processDy.getDynamicObjectCollection("noticeuser")));
        processModel.setCreatorId(processDy.getDynamicObject("creator").getLong("id"));
        processModel.setNodeDataInfo(processDy.getString("nodedatainfo_tag"));
        processModel.setPeriodTypeId(processDy.getDynamicObject("periodtype").getLong("id"));

        processModel.setProcessRoleIds(getStringPKsByMulBaseData(processDy.getDynamicObjectCollection("processrole")));
        processModel.setProcessUserIds(getPKsByMulBaseData(processDy.getDynamicObjectCollection("processuser")));

        processModel.setTaskNode(buildStartTaskNode(processDy));
        return processModel;
    }

    /**
     * Returns every node, already linked, keyed by node id. There is no start-node search and no
     * loop check, so a looping graph comes back as it is.
     */
    public Map<String, TaskNode> getAllNodeMapOfProcess(DynamicObject processDy) {
        Map<String, TaskNode> taskNodeMap = transformEntitiesToTaskNodeMap(processDy.getDynamicObjectCollection("nodeentryentity"));
        buildTaskNodeRelations(taskNodeMap, processDy.getDynamicObjectCollection("relationentryentity"));
        return taskNodeMap;
    }

    /**
     * Runs the same steps on node and relation collections passed in directly, instead of reading
     * them from a process record.
     */
    public Map<String, TaskNode> getAllNodeMapOfProcess(DynamicObjectCollection nodeEntryEntity, DynamicObjectCollection relationEntryEntity) {
        Map<String, TaskNode> taskNodeMap = transformEntitiesToTaskNodeMap(nodeEntryEntity);
        buildTaskNodeRelations(taskNodeMap, relationEntryEntity);
        return taskNodeMap;
    }

    /**
     * If several START nodes exist, findFirst over HashMap values picks one in hash order, not row
     * order. The loop check covers only the nodes reachable from that start.
     */
    private TaskNode buildStartTaskNode(DynamicObject processDy) {
        Map<String, TaskNode> taskNodeMap = transformEntitiesToTaskNodeMap(processDy.getDynamicObjectCollection("nodeentryentity"));
        buildTaskNodeRelations(taskNodeMap, processDy.getDynamicObjectCollection("relationentryentity"));
        Optional<TaskNode> node = taskNodeMap.values().stream()
                .filter(e -> TaskNodeTypeEnum.START == TaskNodeTypeEnum.getEnumByCode(e.getNodeType()))
                .findFirst();
        if(!node.isPresent()) {
            throw new KDBizException("[ProcessModelBuilder#buildStartTaskNode] startNode is not exist...");
        }
        TaskNode startTaskNode = node.get();
        checkRecursive(startTaskNode);
        return startTaskNode;
    }

    private Map<String, TaskNode> transformEntitiesToTaskNodeMap(List<DynamicObject> nodeEntryEntity) {
        // If two rows share a node id, the later row replaces the earlier one, so only the last
        // one is linked.
        Map<String, TaskNode> taskNodeMap = new HashMap<>(8);
        for (DynamicObject entity : nodeEntryEntity) {
            taskNodeMap.put(entity.getString("nodeid"), transNodeEntryDyToTaskNode(entity));
        }
        return taskNodeMap;
    }

    /**
     * If getEnumByCode returns null, the switch throws NullPointerException before it can reach
     * default. START and END nodes get no name. The other types also read an analysis model and
     * org ids, and map isend to endInFail; only data fetch and data check read ispending.
     */
    public TaskNode transNodeEntryDyToTaskNode(DynamicObject nodeEntryDy) {
        TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(nodeEntryDy.getString("nodetype"));
        String nodeId = nodeEntryDy.getString("nodeid");
        String nodeName = nodeEntryDy.getString("nodename");
        String nodeDescription = nodeEntryDy.getString("nodedescription");

        switch (nodeTypeEnum) {
            case START:
                StartTaskNode startTaskNode = new StartTaskNode(nodeId);
                startTaskNode.setDescription(nodeDescription);
                return startTaskNode;
            case END:
                EndTaskNode endTaskNode = new EndTaskNode(nodeId);
                endTaskNode.setDescription(nodeDescription);
                return endTaskNode;
            case DATA_FETCH:
                DataFetchTaskNode dataFetchTaskNode = new DataFetchTaskNode(nodeId, nodeName);
                dataFetchTaskNode.setDescription(nodeDescription);
                dataFetchTaskNode.setAnaModelId(nodeEntryDy.getDynamicObject("anamodel").getLong("id"));
                dataFetchTaskNode.setOrgIds(getPKsByMulBaseData(nodeEntryDy.getDynamicObjectCollection("fetchdataorg")));
                dataFetchTaskNode.setPendingInError(nodeEntryDy.getBoolean("ispending"));
                dataFetchTaskNode.setEndInFail(nodeEntryDy.getBoolean("isend"));
                return dataFetchTaskNode;
            case BUSINESS_RULE:
                BusinessRuleTaskNode businessRuleTaskNode = new BusinessRuleTaskNode(nodeId, nodeName);
                businessRuleTaskNode.setDescription(nodeDescription);
                businessRuleTaskNode.setAnaModelId(nodeEntryDy.getDynamicObject("anamodel").getLong("id"));
                businessRuleTaskNode.setOrgIds(getPKsByMulBaseData(nodeEntryDy.getDynamicObjectCollection("executeorg")));
                businessRuleTaskNode.setBusinessRuleId(nodeEntryDy.getDynamicObject("businessrule").getLong("id"));
                businessRuleTaskNode.setEndInFail(nodeEntryDy.getBoolean("isend"));
                return businessRuleTaskNode;
            case RULE_GROUP:
                RuleGroupTaskNode ruleGroupTaskNode = new RuleGroupTaskNode(nodeId, nodeName);
                ruleGroupTaskNode.setDescription(nodeDescription);
                ruleGroupTaskNode.setAnaModelId(nodeEntryDy.getDynamicObject("anamodel").getLong("id"));
                ruleGroupTaskNode.setOrgIds(getPKsByMulBaseData(nodeEntryDy.getDynamicObjectCollection("executeorg")));
                ruleGroupTaskNode.setRuleGroupId(nodeEntryDy.getDynamicObject("rulegroup").getLong("id"));
                ruleGroupTaskNode.setEndInFail(nodeEntryDy.getBoolean("isend"));
                return ruleGroupTaskNode;
            case DATA_CHECK:
                DataCheckTaskNode dataCheckTaskNode = new DataCheckTaskNode(nodeId, nodeName);
                dataCheckTaskNode.setDescription(nodeDescription);
                dataCheckTaskNode.setAnaModelId(nodeEntryDy.getDynamicObject("anamodel").getLong("id"));
                dataCheckTaskNode.setOrgIds(getPKsByMulBaseData(nodeEntryDy.getDynamicObjectCollection("checkorg")));
                // Check rules are read through the fbasedataid.id path into a Set, so duplicate
                // rules collapse, while org ids stay in a List with duplicates.
                dataCheckTaskNode.setCheckRuleIdSet(((MulBasedataDynamicObjectCollection) nodeEntryDy.get("checkrule")).stream()
                        .map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toSet()));
                dataCheckTaskNode.setPendingInError(nodeEntryDy.getBoolean("ispending"));
                dataCheckTaskNode.setEndInFail(nodeEntryDy.getBoolean("isend"));
                return dataCheckTaskNode;
            default:
                throw new KDBizException("[ProcessModelBuilder#transNodeEntryDyToTaskNode : nodeTypeEnum is unValid...]");
        }
    }

    /**
     * For each node, scans all relation rows twice: targets of rows sourced at this node become
     * its next nodes, and sources of rows targeting it become its previous nodes. For example,
     * rows A→B and A→C give A next [B, C], and give both B and C previous [A]. A relation id
     * missing from the map adds null, and duplicate rows add duplicates. Cost is nodes ×
     * relations.
     */
    private void buildTaskNodeRelations(Map<String, TaskNode> taskNodeMap,
                                         List<DynamicObject> relationEntryEntity) {
        for (TaskNode node : taskNodeMap.values()) {
            final String nodeId = node.getNodeId();
            // 设置下一个节点
            final List<TaskNode> previousNodes = relationEntryEntity.stream()
                    .filter(relationEntry -> nodeId.equals(
                            relationEntry.getString("sourcenodeid")))
                    .map(relationEntry -> relationEntry.getString("targetnodeid"))
                    .map(taskNodeMap::get)
                    .collect(Collectors.toList());
            node.setNextNodes(previousNodes);
            // 设置上一个节点
            final List<TaskNode> nextNodes = relationEntryEntity.stream()
                    .filter(relationEntry -> nodeId.equals(
                            relationEntry.getString("targetnodeid")))
                    .map(relationEntry -> relationEntry.getString("sourcenodeid"))
                    .map(taskNodeMap::get)
                    .collect(Collectors.toList());
            node.setPreviousNodes(nextNodes);
        }
    }

    /**
     * Each row of a multi-select basedata collection holds the referenced record under
     * fbasedataid. Its id is read as Long, keeping row order and duplicates; an empty collection
     * gives an empty list.
     */
    private List<Long> getPKsByMulBaseData(DynamicObjectCollection dynamicObjectCollection) {
        return dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Same as getPKsByMulBaseData but reads the id as a String; used only for process roles.
     */
    private List<String> getStringPKsByMulBaseData(DynamicObjectCollection dynamicObjectCollection) {
        return dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid").getString("id"))
                .collect(Collectors.toList());
    }

    private void checkRecursive(TaskNode taskNode) {
        checkRecursive(taskNode, new HashSet<>());
    }

    /**
     * Depth-first walk that keeps the ids on the current path; meeting an id again on the same
     * path means a cycle. END nodes return before being added, so they close a path. Removing the
     * id on the way back lets a diamond (A→B, A→C, B→D, C→D) reach D twice without an error. For
     * A→B→A, A and B are added, then adding A again fails and the method throws.
     */
    private void checkRecursive(TaskNode taskNode, Set<String> pathNodeIds) {
        TaskNodeTypeEnum nodeType = TaskNodeTypeEnum.getEnumByCode(taskNode.getNodeType());
        if(nodeType == TaskNodeTypeEnum.END) {
            return;
        }
        if(!pathNodeIds.add(taskNode.getNodeId())) {
            throw new KDBizException("[ProcessModelBuilder#checkRecursive] process contains a loop...");
        }
        for(TaskNode nextNode : taskNode.getNextNodes()) {
            checkRecursive(nextNode, pathNodeIds);
        }
        pathNodeIds.remove(taskNode.getNodeId());
    }
}
