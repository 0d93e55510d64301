/*
 * Assembles the view models shown for a task node, and turns a JSON event list into ordered action
 * and parameter pairs. One builder fills the view from business rule records and marks every rule
 * and step as not yet run. The other copies the rules, steps, progress and state from a node's
 * execution log. The third method resolves each event code through NodeEventActionFactory and
 * NodeEventParamFactory and keeps the events in array order.
 */
package kd.fi.pa.util.arrangement.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.model.ProcessNodeLog;
import kd.fi.pa.arrange.model.RuleStep;
import kd.fi.pa.arrange.model.RuleTaskModel;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.NodeBusinessRuleInfo;
import kd.fi.pa.arrangement.result.NodeStepInfo;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.enums.ExecutionStatusEnum;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.util.arrangement.event.EventAction;
import kd.fi.pa.util.arrangement.factory.NodeEventActionFactory;
import kd.fi.pa.util.arrangement.factory.NodeEventParamFactory;

public class ViewNodeActionEventHelper {

    /**
     * Each business rule record adds one rule entry, and its steps come from the record's
     * stepentry rows. With no records the rule list is empty. Progress is fixed at 0.
     */
    public static ViewNodeEventResult buildViewNodeDetailResultNoStatus(String nodeId, String nodeName,
                                                                        DynamicObject... businessRules) {
        List<NodeBusinessRuleInfo> nodeBusinessRuleInfos = new ArrayList<>(2);
        for (DynamicObject businessRule : businessRules) {
            DynamicObjectCollection stepEntry = businessRule.getDynamicObjectCollection("stepentry");
            List<NodeStepInfo> nodeStepInfos = new ArrayList<>(1);
            for (DynamicObject step : stepEntry) {
                NodeStepInfo nodeStepInfo = new NodeStepInfo();
                nodeStepInfo.setStepName(step.getString("cardstepname"));
                nodeStepInfo.setStepType(step.getString("cardhandletype"));
                // Steps use the execution status NEW, while the rule and the node use the node
                // state UN_EXECUTING, so the two levels take their codes from different enums.
                nodeStepInfo.setStepStatus(ExecutionStatusEnum.NEW.getCode());
                nodeStepInfos.add(nodeStepInfo);
            }
            NodeBusinessRuleInfo nodeBusinessRuleInfo = new NodeBusinessRuleInfo();
            nodeBusinessRuleInfo.setRuleName(businessRule.getString("name"));
            nodeBusinessRuleInfo.setRuleStatus(NodeStateEnum.UN_EXECUTING.getCode());
            nodeBusinessRuleInfo.setStepInfoList(nodeStepInfos);
            nodeBusinessRuleInfos.add(nodeBusinessRuleInfo);
        }
        ViewNodeEventResult viewNodeEventResult = new ViewNodeEventResult();
        viewNodeEventResult.setNodeId(nodeId);
        viewNodeEventResult.setNodeName(nodeName);
        viewNodeEventResult.setProcess(0);
        viewNodeEventResult.setStatus(NodeStateEnum.UN_EXECUTING.getCode());
        viewNodeEventResult.setBusinessRuleInfoList(nodeBusinessRuleInfos);
        return viewNodeEventResult;
    }

    public static ViewNodeEventResult buildViewNodeDetailResultWithinStatus(String nodeId, ProcessNodeLog processNodeLog) {
        // A missing log yields null instead of a result, so callers must handle null.
        if (processNodeLog == null) {
            return null;
        }
        NodeStateEnum nodeStateEnum = processNodeLog.getNodeStateEnum();
        List<NodeBusinessRuleInfo> nodeBusinessRuleInfos = new ArrayList<>(2);

        for (RuleTaskModel ruleTaskModel : processNodeLog.getRuleTaskModels()) {
            List<RuleStep> ruleSteps = ruleTaskModel.getRuleSteps();
            List<NodeStepInfo> nodeStepInfos = new ArrayList<>(1);
            for (RuleStep step : ruleSteps) {
                NodeStepInfo nodeStepInfo = new NodeStepInfo();
                nodeStepInfo.setStepName(step.getStepName());
                nodeStepInfo.setStepType(step.getRuleTypeEnum().getCode());
                // When the whole node finished successfully, every step and rule is reported as
                // SUCCESS whatever its own recorded status is; otherwise each keeps its own status
                // code.
                nodeStepInfo.setStepStatus(NodeStateEnum.EXECUTE_SUCCESS == nodeStateEnum ? ExecutionStatusEnum.SUCCESS.getCode() : step.getStatusEnum().getCode());
                nodeStepInfos.add(nodeStepInfo);
            }
            NodeBusinessRuleInfo nodeBusinessRuleInfo = new NodeBusinessRuleInfo();
            nodeBusinessRuleInfo.setRuleName(ruleTaskModel.getRuleName());
            nodeBusinessRuleInfo.setRuleStatus(NodeStateEnum.EXECUTE_SUCCESS == nodeStateEnum ? ExecutionStatusEnum.SUCCESS.getCode() : ruleTaskModel.getRuleStatusEnum().getCode());
            nodeBusinessRuleInfo.setStepInfoList(nodeStepInfos);
            nodeBusinessRuleInfos.add(nodeBusinessRuleInfo);
        }

        ViewNodeEventResult viewNodeEventResult = new ViewNodeEventResult();
        viewNodeEventResult.setNodeId(nodeId);
        viewNodeEventResult.setNodeName(processNodeLog.getNodeName());
        String processString = processNodeLog.getProcess();
        // The last character of the progress text, such as a percent sign, is stripped before
        // parsing, so "45%" gives 45. A blank value gives 0. A value that is not a number after
        // stripping makes parseInt throw.
        int process = StringUtils.isNotBlank(processString) ? Integer.parseInt(processString.substring(0, processString.length() - 1)) : 0;
        viewNodeEventResult.setProcess(process);
        viewNodeEventResult.setStatus(processNodeLog.getNodeStateEnum().getCode());
        viewNodeEventResult.setBusinessRuleInfoList(nodeBusinessRuleInfos);

        TaskNodeTypeEnum nodeTypeEnum = processNodeLog.getNodeTypeEnum();
        // Only business rule and rule group nodes get a view key; for other node types it stays
        // unset.
        if (TaskNodeTypeEnum.BUSINESS_RULE == nodeTypeEnum) {
            viewNodeEventResult.setViewKey("businessRule");
        } else if (TaskNodeTypeEnum.RULE_GROUP == nodeTypeEnum) {
            viewNodeEventResult.setViewKey("ruleGroup");
        }
        return viewNodeEventResult;
    }

    /**
     * The event data is a JSON array of objects; each carries an operation code and a data string
     * that holds that operation's parameters as JSON.
     */
    public static Map<EventAction<EventParam>, EventParam> buildOrderlyEventActions(String eventData) {
        // LinkedHashMap keeps the array order, so callers iterate the actions in the sequence
        // given.
        Map<EventAction<EventParam>, EventParam> eventActionsAndParamMap = new LinkedHashMap<>(2);
        JSONArray jsonArray = JSONObject.parseArray(eventData);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String code = jsonObject.getString("code");
            String data = jsonObject.getString("data");
            TaskNodeActionEnum taskNodeActionEnum = TaskNodeActionEnum.getEnumByCode(code);
            // Actions are cached per code, so two entries with the same code share one key: the
            // later parameter replaces the earlier one, and the entry keeps its first position. A
            // code that resolves to no enum value makes the action factory throw.
            eventActionsAndParamMap.put(NodeEventActionFactory.get(taskNodeActionEnum), NodeEventParamFactory.get(taskNodeActionEnum, data));
        }
        return eventActionsAndParamMap;
    }
}
