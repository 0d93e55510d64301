/*
 * Answers node-detail requests on a process instance form, preferring run-time data over
 * configuration. It first looks up this node's execution log by the instance id; when one exists,
 * the helper builds a result that includes status. Otherwise the instance is reloaded and its
 * serialized process model decoded. The node's configured business rule or rule group is then
 * loaded to build a result without status, as on the design form, but the ids are read from
 * TaskNode objects instead of form rows.
 */
package kd.fi.pa.util.arrangement.service.view;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.model.ProcessNodeLog;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;

/**
 * @Description 执行方案实例
 **/
public class ProcessInstanceViewNodeEventServiceImpl implements ViewNodeEventService {

    @Override
    public ViewNodeEventResult viewNodeDetailInfo(IFormView view, String nodeId) {
        DynamicObject instance = view.getModel().getDataEntity();
        // Loads all node logs of the instance, then picks out this node id.
        ProcessNodeLog processNodeLog = ProcessDataHelper.loadProcessNodeMap(instance.getLong("id")).get(nodeId);
        if (processNodeLog == null){
            // 节点尚未执行，从实例的流程模型中读取节点配置
            DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingle(instance.getLong("id"), "pa_processinstance");
            ProcessModel processModel = (ProcessModel) SerializationUtils.deSerializeFromBase64(instanceDyn.getString("processinfo_tag"));
            // Maps each node reachable from the model's task node by id; duplicate ids make toMap
            // throw IllegalStateException.
            Map<String, TaskNode> nodeMap = processModel.getTaskNode().getAllNodesOfNext().stream().collect(Collectors.toMap(TaskNode::getNodeId, Function.identity()));
            TaskNode taskNode = nodeMap.get(nodeId);
            if (taskNode != null){
                TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(taskNode.getNodeType());
                ViewNodeEventResult viewNodeEventResult;
                switch (nodeTypeEnum){
                    case BUSINESS_RULE:
                        // The cast assumes that a BUSINESS_RULE node type is only reported by a
                        // BusinessRuleTaskNode; any other object throws ClassCastException.
                        BusinessRuleTaskNode businessRuleTaskNode = (BusinessRuleTaskNode) taskNode;
                        // A node stored without a rule id gets a tip and a null result rather than
                        // an exception.
                        if (businessRuleTaskNode.getBusinessRuleId() == null){
                            view.showTipNotification(ResManager.loadKDString("请先填写对应节点的业务规则。", "ProcessInstanceViewNodeEventServiceImpl_0", "fi-pa-formplugin", new Object[0]));
                            return null;
                        }
                        DynamicObject businessRuleDy = BusinessDataServiceHelper.loadSingleFromCache(businessRuleTaskNode.getBusinessRuleId(), "pa_businessrule");
                        viewNodeEventResult = ViewNodeActionEventHelper.buildViewNodeDetailResultNoStatus(nodeId, businessRuleTaskNode.getNodeName(), businessRuleDy);
                        viewNodeEventResult.setViewKey("businessRule");
                        break;
                    case RULE_GROUP:
                        RuleGroupTaskNode groupTaskNode = (RuleGroupTaskNode) taskNode;
                        if (groupTaskNode.getRuleGroupId() == null){
                            view.showTipNotification(ResManager.loadKDString("请先填写对应节点的规则组。", "ProcessInstanceViewNodeEventServiceImpl_1", "fi-pa-formplugin", new Object[0]));
                            return null;
                        }
                        // Same expansion as on the design form: each pa_businessplan_rule row's
                        // rulenumber id is collected, and all rules load in one batch.
                        Object [] businessRuleIds = BusinessDataServiceHelper.loadSingleFromCache(groupTaskNode.getRuleGroupId(), "pa_businessplan")
                                .getDynamicObjectCollection("pa_businessplan_rule").stream()
                                .map(rule -> rule.getDynamicObject("rulenumber").getLong("id"))
                                .toArray();
                        DynamicObject[] businessRules = BusinessDataServiceHelper.load(businessRuleIds, EntityMetadataCache.getDataEntityType("pa_businessrule"));
                        viewNodeEventResult = ViewNodeActionEventHelper.buildViewNodeDetailResultNoStatus(nodeId, groupTaskNode.getNodeName(), businessRules);
                        viewNodeEventResult.setViewKey("ruleGroup");
                        break;
                    default:
                        throw new KDBizException("current node type is not support to view detail...");
                }
                return viewNodeEventResult;
            }
            // A node id found in neither the logs nor the model yields null without any
            // notification.
            return null;
        }
        // Logged nodes skip the configuration lookup; the log itself is handed to the helper so
        // the result can carry its status.
        return ViewNodeActionEventHelper.buildViewNodeDetailResultWithinStatus(nodeId,processNodeLog);
    }

}
