/*
 * Answers node-detail requests on the process design form, using the node entry rows currently
 * held in the form model. The node's row is found by nodeid, and its nodetype picks a branch. The
 * linked business rule, or every rule listed in the linked rule group, is loaded and handed to
 * ViewNodeActionEventHelper, which builds a result without run status. The view key set afterwards
 * tells the caller which kind of detail it holds. viewNodeDetailInfo shows a tip and returns null
 * when the node has no rule or group, while viewNodeChangeDetailInfo returns a placeholder result
 * instead.
 */
package kd.fi.pa.util.arrangement.service.view;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;

/**
 * @Description 执行方案设计
 **/
public class ProcessDesignerViewNodeEventServiceImpl implements ViewNodeEventService {

    @Override
    public ViewNodeEventResult viewNodeDetailInfo(IFormView view, String nodeId) {
        // Throws KDBizException if no row has this nodeid, so the lookup never yields null.
        DynamicObject currentNodeDy = getCurrentNodeDy(view,nodeId);
        TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(currentNodeDy.getString("nodetype"));
        ViewNodeEventResult viewNodeEventResult;
        switch (nodeTypeEnum){
            case BUSINESS_RULE:
                DynamicObject businessRule = currentNodeDy.getDynamicObject("businessrule");
                if (businessRule == null){
                    // The user sees a tip and no exception is raised, so callers must handle the
                    // null result.
                    view.showTipNotification(ResManager.loadKDString("请先填写对应节点的业务规则。", "ProcessDesignerViewNodeEventServiceImpl_0", "fi-pa-formplugin", new Object[0]));
                    return null;
                }
                DynamicObject businessRuleDy = BusinessDataServiceHelper.loadSingleFromCache(businessRule.getLong("id"), "pa_businessrule");
                viewNodeEventResult = ViewNodeActionEventHelper.buildViewNodeDetailResultNoStatus(nodeId, currentNodeDy.getString("nodename"), businessRuleDy);
                viewNodeEventResult.setViewKey("businessRule");

                break;
            case RULE_GROUP:
                DynamicObject ruleGroup = currentNodeDy.getDynamicObject("rulegroup");
                if (ruleGroup == null){
                    view.showTipNotification(ResManager.loadKDString("请先填写对应节点的规则组。", "ProcessDesignerViewNodeEventServiceImpl_1", "fi-pa-formplugin", new Object[0]));
                    return null;
                }
                // Expands the group into its rules: each pa_businessplan_rule row points at a rule
                // through rulenumber. The ids are collected so that all rules load in one batch; a
                // group with three rows yields three ids and three loaded rules.
                Object [] businessRuleIds = BusinessDataServiceHelper.loadSingleFromCache(ruleGroup.getLong("id"), "pa_businessplan")
                        .getDynamicObjectCollection("pa_businessplan_rule").stream()
                        .map(rule -> rule.getDynamicObject("rulenumber").getLong("id"))
                        .toArray();
                DynamicObject[] businessRules = BusinessDataServiceHelper.load(businessRuleIds, EntityMetadataCache.getDataEntityType("pa_businessrule"));
                viewNodeEventResult = ViewNodeActionEventHelper.buildViewNodeDetailResultNoStatus(nodeId, currentNodeDy.getString("nodename"), businessRules);
                viewNodeEventResult.setViewKey("ruleGroup");
                break;
            // Any node type other than business rule or rule group has no detail here and raises
            // KDBizException.
            default:
                throw new KDBizException("current node type is not support to view detail...");
        }
        return viewNodeEventResult;
    }

    /**
     * Scans the form's nodeentryentity rows in order; if several rows share a nodeid, the first
     * one wins.
     */
    private DynamicObject getCurrentNodeDy(IFormView view, String nodeId){
        // 获取当前节点信息
        Optional<DynamicObject> first = view.getModel().getEntryEntity("nodeentryentity").stream()
                .filter(entry -> nodeId.equals(entry.getString("nodeid")))
                .findFirst();
        if (!first.isPresent()) {
            throw new KDBizException(String.format("[ProcessDesignerViewNodeEventServiceImpl#getCurrentNodeDy] node is not exist,nodeId = %s", nodeId));
        }
        return first.get();
    }

    /**
     * Same lookup and branches as viewNodeDetailInfo, but a node without a rule or group still
     * yields a result instead of a tip and null. That result has only the id and name, zero
     * progress and the UN_EXECUTING state code set. This method is not part of
     * ViewNodeEventService, so it is reached only through this class.
     */
    public ViewNodeEventResult viewNodeChangeDetailInfo(IFormView view, String nodeId) {
        DynamicObject currentNodeDy = getCurrentNodeDy(view,nodeId);
        TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(currentNodeDy.getString("nodetype"));
        ViewNodeEventResult viewNodeEventResult;
        switch (nodeTypeEnum){
            case BUSINESS_RULE:

                DynamicObject businessRule = currentNodeDy.getDynamicObject("businessrule");
                if (businessRule == null){
                    // Built by hand because there is no rule record to pass to the helper.
                    viewNodeEventResult = new ViewNodeEventResult();
                    viewNodeEventResult.setNodeId(nodeId);
                    viewNodeEventResult.setNodeName(currentNodeDy.getString("nodename"));
                    viewNodeEventResult.setProcess(0);
                    viewNodeEventResult.setStatus(NodeStateEnum.UN_EXECUTING.getCode());
                } else {
                    DynamicObject businessRuleDy = BusinessDataServiceHelper.loadSingleFromCache(businessRule.getLong("id"), "pa_businessrule");
                    viewNodeEventResult = ViewNodeActionEventHelper.buildViewNodeDetailResultNoStatus(nodeId, currentNodeDy.getString("nodename"), businessRuleDy);
                }
                // The view key is set on both the placeholder and the helper-built result.
                viewNodeEventResult.setViewKey("businessRule");
                break;
            case RULE_GROUP:
                DynamicObject ruleGroup = currentNodeDy.getDynamicObject("rulegroup");
                if (ruleGroup == null){
                    viewNodeEventResult = new ViewNodeEventResult();
                    viewNodeEventResult.setNodeId(nodeId);
                    viewNodeEventResult.setNodeName(currentNodeDy.getString("nodename"));
                    viewNodeEventResult.setProcess(0);
                    viewNodeEventResult.setStatus(NodeStateEnum.UN_EXECUTING.getCode());
                } else {
                    // Same group-to-rules expansion as in viewNodeDetailInfo: the rulenumber ids
                    // are collected, then loaded in one batch.
                    Object [] businessRuleIds = BusinessDataServiceHelper.loadSingleFromCache(ruleGroup.getLong("id"), "pa_businessplan")
                            .getDynamicObjectCollection("pa_businessplan_rule").stream()
                            .map(rule -> rule.getDynamicObject("rulenumber").getLong("id"))
                            .toArray();
                    DynamicObject[] businessRules = BusinessDataServiceHelper.load(businessRuleIds, EntityMetadataCache.getDataEntityType("pa_businessrule"));
                    viewNodeEventResult = ViewNodeActionEventHelper.buildViewNodeDetailResultNoStatus(nodeId, currentNodeDy.getString("nodename"), businessRules);
                }
                viewNodeEventResult.setViewKey("ruleGroup");
                break;
            default:
                throw new KDBizException("current node type is not support to view detail...");
        }
        return viewNodeEventResult;
    }
}
