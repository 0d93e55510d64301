/*
 * Opens the business rule or rule group linked to a task node in a new main tab, read-only.
 * checkParam requires a node id. execute finds the node, takes the target form and primary key
 * from its type, and showForm builds the bill parameters. Where the node is looked up depends on
 * the current form: the process instance form reads a serialized process model from its data
 * entity, and any other form searches the model's node entry rows.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.arrangement.param.backend.NodeEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;

public class ShowFormEventAction extends EventAction<NodeEventParam> {

    public ShowFormEventAction() {
        super(TaskNodeActionEnum.SHOW_FORM);
    }

    @Override
    ActionEventResult checkParam(NodeEventParam param) {
        String nodeId = param.getNodeId();

        if (StringUtils.isBlank(nodeId)) {
            return ActionEventResult.fail("[ShowFormEventAction#checkParam : nodeId is not allow empty...]");
        }

        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, NodeEventParam param) {
        IDataModel model = view.getModel();

        // Stays empty when the view is neither kind, which sends control to the entry-row branch
        // below.
        String thisFormId = "";
        if (view instanceof BaseView) {
            thisFormId = ((BaseView) view).getFormId();
        } else if (view instanceof BillView) {
            thisFormId = ((BillView) view).getFormId();
        }

        String formId;
        long pkId;

        // Only the process instance form is read from the serialized model; every other form id,
        // the empty one included, uses the entry rows.
        if ("pa_processinstance".equals(thisFormId)) {
            String currentNodeId = param.getNodeId();
            DynamicObject instanceDy = model.getDataEntity();

            // The tag field holds a Base64 string that is deserialized into the whole process
            // model. Its node chain is then searched with getNodeOfNext for the requested id, and
            // a null answer is reported as a missing node.
            ProcessModel processModel = (ProcessModel) SerializationUtils.deSerializeFromBase64(
                    instanceDy.getString("processinfo_tag"));
            TaskNode taskNode = processModel.getTaskNode().getNodeOfNext(currentNodeId);

            if (taskNode == null) {
                return ActionEventResult.fail("[ShowFormEventAction#execute : nodeId is not exist...]");
            }

            TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(taskNode.getNodeType());

            // Only business-rule and rule-group nodes have a form to show. Each maps to its own
            // form id and takes its key from the typed node; any other type fails without opening
            // anything.
            switch (nodeTypeEnum) {
                case BUSINESS_RULE:
                    formId = "pa_businessrule";
                    BusinessRuleTaskNode businessRuleTaskNode = (BusinessRuleTaskNode) taskNode;
                    pkId = businessRuleTaskNode.getBusinessRuleId();
                    break;
                case RULE_GROUP:
                    formId = "pa_businessplan";
                    RuleGroupTaskNode ruleGroupTaskNode = (RuleGroupTaskNode) taskNode;
                    pkId = ruleGroupTaskNode.getRuleGroupId();
                    break;
                default:
                    return ActionEventResult.fail("[ShowFormEventAction#execute : currentNodeType is not support showForm...]");
            }
        } else {
            DynamicObject node = getCurrentNode(view, param);
            if (node == null) {
                return ActionEventResult.fail("[ShowFormEventAction#execute : nodeId is not exist...]");
            }

            TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(node.getString("nodetype"));

            switch (nodeTypeEnum) {
                case BUSINESS_RULE:
                    formId = "pa_businessrule";
                    DynamicObject businessRule = node.getDynamicObject("businessrule");
                    // A node row may have no linked rule. Without it there is no key to open, so
                    // the action fails instead of opening an empty bill.
                    if (businessRule == null) {
                        return ActionEventResult.fail("[ShowFormEventAction#execute : businessRule is empty...]");
                    }
                    pkId = businessRule.getLong("id");
                    break;
                case RULE_GROUP:
                    formId = "pa_businessplan";
                    DynamicObject ruleGroup = node.getDynamicObject("rulegroup");
                    if (ruleGroup == null) {
                        return ActionEventResult.fail("[ShowFormEventAction#execute : ruleGroup is empty...]");
                    }
                    pkId = ruleGroup.getLong("id");
                    break;
                default:
                    return ActionEventResult.fail("[ShowFormEventAction#execute : currentNodeType is not support showForm...]");
            }
        }

        // Reached only when a supported case has set both formId and pkId.
        showForm(view, formId, pkId);

        return ActionEventResult.success(null);
    }

    /**
     * Returns the first nodeentryentity row whose nodeid equals the parameter's node id, or null
     * when none matches. If ids are duplicated, only the first row counts.
     */
    private DynamicObject getCurrentNode(IFormView view, NodeEventParam param) {
        String currentNodeId = param.getNodeId();

        return view.getModel().getEntryEntity("nodeentryentity")
                .stream()
                .filter(entry -> currentNodeId.equals(entry.getString("nodeid")))
                .findFirst()
                .orElse(null);
    }

    private void showForm(IFormView view, String formId, long pkId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.setPkId(pkId);
        // Bill status and form status are both set to view, so the opened rule cannot be edited
        // from this tab.
        billShowParameter.setBillStatus(BillOperationStatus.VIEW);
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        view.showForm(billShowParameter);
    }
}
