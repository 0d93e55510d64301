/*
 * Validates a task-flow design before it is submitted. It stops at the first structural problem in
 * each record and then checks the analysis models that the nodes use. For each saved record it
 * reloads the task arrangement and builds its node map through ProcessModelBuilder. The design
 * must have a start node, exactly one end node, an incoming line on every non-start node and an
 * outgoing line on every non-end node, and no node may branch or join. Nodes that fetch data,
 * apply business rules, run rule groups or check data must then point at an existing analysis
 * model whose data table has been created.
 */
package kd.fi.pa.validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrangement.builder.ProcessModelBuilder;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * @Description 任务流提交校验器
 **/
public class ProcessDesignerSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any exception from one record stops validation of all remaining records and is rethrown
        // as a KDBizException that carries only the original message.
        try {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkNodeValidation(dataEntity);
            }
        } catch (Exception e) {

            throw new KDBizException(e.getMessage());
        }

    }

    private void checkNodeValidation(ExtendedDataEntity dataEntity) {
        Object id = dataEntity.getValue("id");
        // Records with no id, or with id 0, have no stored arrangement to load, so they pass
        // unchecked. A non-numeric id makes parseLong throw, and the catch in validate converts
        // that exception.
        if (id == null || Long.parseLong(id.toString()) == 0) {
            return;
        }
        //获取任务流表
        DynamicObject processDy = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_taskarrangement");

        //获取所有节点集合
        Map<String, TaskNode> allNodeMapOfProcess = ProcessModelBuilder.getInstance().getAllNodeMapOfProcess(processDy);
        // Every later check works on this one collection, so each node is judged by the previous
        // and next node lists the model builder gave it.
        Collection<TaskNode> allNodes = allNodeMapOfProcess.values();

        //开始节点
        Optional<TaskNode> startNodeOption = allNodes.stream().filter(node -> TaskNodeTypeEnum.getEnumByCode(node.getNodeType()) == TaskNodeTypeEnum.START).findFirst();
        // Only the presence of a start node is checked here; unlike end nodes, the number of start
        // nodes is not limited. Each structural check returns on failure, so a record gets at most
        // one structural message.
        if (!startNodeOption.isPresent()) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("请添加“开始”节点。", "ProcessDesignerSubmitValidator_0", "fi-pa-opplugin", new Object[0]));
            return;
        }

        //结束节点
        List<TaskNode> endNodes = allNodes.stream().filter(node -> TaskNodeTypeEnum.getEnumByCode(node.getNodeType()) == TaskNodeTypeEnum.END).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(endNodes)) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("请添加“结束”节点。", "ProcessDesignerSubmitValidator_1", "fi-pa-opplugin", new Object[0]));
            return;
        }
        // For example, a design with two end nodes passes the emptiness check above and fails here
        // with the single-end-node message.
        if (endNodes.size() > 1) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("只允许添加一个结束节点。", "ProcessDesignerSubmitValidator_2", "fi-pa-opplugin", new Object[0]));
            return;
        }

        //是否缺少进入线
        List<TaskNode> lackInRelationNodes = allNodes.stream().filter(node -> TaskNodeTypeEnum.getEnumByCode(node.getNodeType()) != TaskNodeTypeEnum.START)
                .filter(node -> CollectionUtils.isEmpty(node.getPreviousNodes())).collect(Collectors.toList());
        // The start node is exempt because it is the only node allowed to have no predecessor; any
        // other node without one is rejected.
        if (!CollectionUtils.isEmpty(lackInRelationNodes)) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("缺少入口线。", "ProcessDesignerSubmitValidator_3", "fi-pa-opplugin", new Object[0]));
            return;
        }

        //是否缺少退出线
        List<TaskNode> lackOutRelationNodes = allNodes.stream().filter(node -> TaskNodeTypeEnum.getEnumByCode(node.getNodeType()) != TaskNodeTypeEnum.END)
                .filter(node -> CollectionUtils.isEmpty(node.getNextNodes())).collect(Collectors.toList());
        // This mirrors the entry-line check: the end node is the only node allowed to have no
        // successor.
        if (!CollectionUtils.isEmpty(lackOutRelationNodes)) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("缺少出口线。", "ProcessDesignerSubmitValidator_4", "fi-pa-opplugin", new Object[0]));
            return;
        }


        //是否存在并行的流程
        for (TaskNode node : allNodes) {
            // A node with two predecessors (a join) or two successors (a branch) fails. For start
            // -> A -> B -> end every node passes, while a design with both A -> B and A -> C fails
            // on A.
            boolean nodeHighLight = false;
            if (!CollectionUtils.isEmpty(node.getPreviousNodes()) && node.getPreviousNodes().size() > 1)
                nodeHighLight = true;

            if (!CollectionUtils.isEmpty(node.getNextNodes()) && node.getNextNodes().size() > 1)
                nodeHighLight = true;

            if (nodeHighLight) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("不允许存在并行执行的节点。", "ProcessDesignerSubmitValidator_5", "fi-pa-opplugin", new Object[0]));
                return;
            }
        }

        // Maps each node id to the analysis model id that node uses. Only the four node types
        // handled in the switch add entries, and several nodes may share one model id.
        Map<String, Long> varMap = new HashMap<>(2);
        for (TaskNode node : allNodes) {
            String nodeId = node.getNodeId();
            TaskNodeTypeEnum taskNodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(node.getNodeType());
            // Each case casts to the node class that matches its type code, so the type code and
            // the concrete node class must agree or the cast throws.
            switch (taskNodeTypeEnum) {
                case DATA_FETCH:
                    DataFetchTaskNode dfNode = (DataFetchTaskNode) node;
                    varMap.put(nodeId, dfNode.getAnaModelId());
                    break;//取数
                case BUSINESS_RULE:
                    BusinessRuleTaskNode brNode = (BusinessRuleTaskNode) node;
                    varMap.put(nodeId, brNode.getAnaModelId());
                    break;//业务规则
                case RULE_GROUP:
                    RuleGroupTaskNode rgNode = (RuleGroupTaskNode) node;
                    varMap.put(nodeId, rgNode.getAnaModelId());
                    break;//规则组
                case DATA_CHECK:
                    DataCheckTaskNode dcNode = (DataCheckTaskNode) node;
                    varMap.put(nodeId, dcNode.getAnaModelId());
                    break;//数据核对
                default:
                    break;
            }
        }

        if (!CollectionUtils.isEmpty(varMap)) {
            // All referenced models are loaded in one call, and the lookup below is by model id,
            // not by node id.
            Map<Object, DynamicObject> analysisModelMap = BusinessDataServiceHelper.loadFromCache(varMap.values().toArray(), "pa_analysismodel");
            for (Map.Entry<String, Long> entry : varMap.entrySet()) {
                Long anaModel = entry.getValue();
                DynamicObject analysisModel = analysisModelMap.get(anaModel);
                // Unlike the structural checks, these messages do not stop the loop. Each node
                // whose model is missing or has no table adds its own message, so two nodes
                // sharing one bad model yield two messages.
                if (analysisModel == null) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("分析模型不存在。", "ProcessDesignerSubmitValidator_7", "fi-pa-opplugin", new Object[0]));
                    continue;
                }
                AnalysisModelTable modelTable = new AnalysisModelTable(analysisModel);
                // A model that exists but whose data table has not been created still blocks
                // submission.
                if (!modelTable.isTableCreated()) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("分析模型未创建数据表。", "ProcessDesignerSubmitValidator_6", "fi-pa-opplugin", new Object[0]));
                }

            }
        }

    }
}
