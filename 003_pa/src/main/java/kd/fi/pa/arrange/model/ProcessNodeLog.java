/*
 * Holds what is shown for one node's execution: its type, state, process text, node name, an
 * optional display name and a check result. It also holds the rule results as RuleTaskModel
 * entries, each of which carries its own list of RuleStep results.
 */
package kd.fi.pa.arrange.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 流程节点执行日志表基础属性
 */
public class ProcessNodeLog {

    private TaskNodeTypeEnum nodeTypeEnum;
    private NodeStateEnum nodeStateEnum;
    private String process;
    /**
     * Null until addRuleTaskModel first runs, so callers of getRuleTaskModels must allow for null
     * when no rule result was added.
     */
    private List<RuleTaskModel> ruleTaskModels;
    private String showName;
    /**
     * Starts non-null, unlike showName.
     */
    private String checkResult = "";
    private String nodeName;

    /**
     * Sets the four fields every log needs; showName, checkResult and the rule list are filled
     * afterwards through their setters or addRuleTaskModel.
     */
    public ProcessNodeLog(TaskNodeTypeEnum nodeTypeEnum, NodeStateEnum nodeStateEnum, String process, String nodeName) {
        this.nodeTypeEnum = nodeTypeEnum;
        this.nodeStateEnum = nodeStateEnum;
        this.process = process;
        this.nodeName = nodeName;
    }

    public TaskNodeTypeEnum getNodeTypeEnum() {
        return nodeTypeEnum;
    }

    public void setNodeTypeEnum(TaskNodeTypeEnum nodeTypeEnum) {
        this.nodeTypeEnum = nodeTypeEnum;
    }

    public NodeStateEnum getNodeStateEnum() {
        return nodeStateEnum;
    }

    public void setNodeStateEnum(NodeStateEnum nodeStateEnum) {
        this.nodeStateEnum = nodeStateEnum;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public List<RuleTaskModel> getRuleTaskModels() {
        return ruleTaskModels;
    }

    public void addRuleTaskModel(RuleTaskModel ruleTask) {
        if (ruleTaskModels == null) {
            ruleTaskModels = new ArrayList<>(10);
        }
        ruleTaskModels.add(ruleTask);
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

}
