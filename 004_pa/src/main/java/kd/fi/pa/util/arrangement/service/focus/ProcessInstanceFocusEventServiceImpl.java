/*
 * Handles focus events on a running task flow instance form by switching between the process
 * information panel and the node information panel. Focusing a node deserializes the instance's
 * process model and finds the node in it. It then opens that node's log form in the node panel,
 * passing the analysis system, analysis model, period and node type. The opened page id is kept in
 * the page cache under pageId, and focusProcess clears it after refreshing the form. Focusing a
 * relation does nothing here.
 */
package kd.fi.pa.util.arrangement.service.focus;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.arrangement.param.backend.FocusEventParam;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 任务流实体事件场景集合
 */
public class ProcessInstanceFocusEventServiceImpl implements FocusEventService {

    private static final Log logger = LogFactory.getLog(ProcessInstanceFocusEventServiceImpl.class);

    @Override
    public String focusProcess(IFormView view, FocusEventParam param) {
        view.setVisible(Boolean.TRUE, "processinfoap");
        view.setVisible(Boolean.FALSE, "nodeinfoap");
        // The refresh operation runs first, and then the pageId entry that focusNode stored is
        // removed from the page cache.
        view.invokeOperation("refresh");
        view.getPageCache().remove("pageId");
        return null;
    }

    @Override
    public String focusNode(IFormView view, FocusEventParam param) {
        try {
            /**
             * 计算节点实体执行的业务模型
             * */
            String nodeId = param.getNodeId();
            Object instanceId = view.getModel().getValue("id");

            IDataModel model = view.getModel();
            // The node log is looked up by node id together with this instance. When none exists,
            // the form still opens, but with no primary key.
            DynamicObject nodeLog = BusinessDataServiceHelper.loadSingle("pa_nodelog", new QFilter[]{new QFilter("nodeid", "=", nodeId).and("instance", "=", instanceId)});

            String processInfo = model.getValue("processinfo_tag").toString();
            // Without a serialized process model the node cannot be resolved, so nothing is shown
            // and null is returned.
            if (!StringUtils.isNotEmpty(processInfo)) {
                return null;
            }
            ProcessModel processModel = null;
            // 反序列化任务流模型
            processModel = (ProcessModel) SerializationUtils.deSerializeFromBase64(processInfo);
            TaskNode taskNode = processModel.getTaskNode();
            //task get all node queue
            List<TaskNode> allNodesOfNext = taskNode.getAllNodesOfNext();
            Optional<TaskNode> optional = allNodesOfNext.stream().filter(x -> x.getNodeId().equals(nodeId)).findFirst();
            if (!optional.isPresent()) {
                return null;
            }

            TaskNode node = optional.get();
            TaskNodeTypeEnum nodeType = TaskNodeTypeEnum.getEnumByCode(node.getNodeType());
            Long anaModelId;
            // A node with no analysis model id keeps the process panel visible instead of opening
            // a node page. This includes every type other than the four handled in
            // getAnalysisModelId.
            if ((anaModelId = getAnalysisModelId(node)) == null) {
                view.setVisible(Boolean.TRUE, "processinfoap");
                view.setVisible(Boolean.FALSE, "nodeinfoap");
                return null;
            }
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId("pa_nodelog");
            bsp.getOpenStyle().setTargetKey("nodeinfoap");
            bsp.getOpenStyle().setShowType(ShowType.InContainer);
            bsp.setParentFormId(view.getFormShowParameter().getFormId());

            bsp.setCustomParam("analysis_system", processModel.getAnaSystemId());
            bsp.setCustomParam("analysis_model", anaModelId);
            bsp.setCustomParam("period", model.getValue("period_id"));
            bsp.setCustomParam("taskNodeTypeEnum", nodeType.getCode());
            bsp.setCustomParam("nodeId", node.getNodeId());
            bsp.setCustomParam("instanceId", instanceId);
            bsp.setPkId(nodeLog == null ? null : nodeLog.getLong("id"));

            view.showForm(bsp);
            // The panels switch only after showForm runs, and the page id is cached so that
            // focusProcess can remove it later.
            view.setVisible(Boolean.FALSE, "processinfoap");
            view.setVisible(Boolean.TRUE, "nodeinfoap");
            view.getPageCache().put("pageId", bsp.getPageId());
            return bsp.getPageId();

        } catch (Exception e) {
            // Every failure in focusNode, including deserialization, ends here. The stack trace is
            // logged, and the exception's message is rethrown, or a localized default message when
            // that message is empty.
            logger.info("[FI-PA-PROESSEXECUTOR] showInstanceNodeInfo():" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("构建任务流实体失败，请联系管理员。", "ProcessInstanceFocusEventServiceImpl_0", "fi-pa-formplugin") : e.getMessage());
        }
    }

    @Override
    public String focusRelation(IFormView view, FocusEventParam param) {
        return null;
    }

    /**
     * Reads the analysis model id by casting the node to the concrete class for its type: data
     * fetch, business rule, rule group or data check. Any other type returns null, which focusNode
     * treats as a node without a detail page.
     */
    public Long getAnalysisModelId(TaskNode node) {
        Long result = null;
        TaskNodeTypeEnum nodeType = TaskNodeTypeEnum.getEnumByCode(node.getNodeType());
        // 数据获取节点、业务规则节点、规则组节点、数据检查节点
        switch (nodeType) {
            case DATA_FETCH: {
                DataFetchTaskNode dataFetchTaskNode = (DataFetchTaskNode) node;
                result = dataFetchTaskNode.getAnaModelId();
            }
            break;
            case BUSINESS_RULE: {
                BusinessRuleTaskNode businessRuleTaskNode = (BusinessRuleTaskNode) node;
                result = businessRuleTaskNode.getAnaModelId();
            }
            break;
            case RULE_GROUP: {
                RuleGroupTaskNode ruleGroupTaskNode = (RuleGroupTaskNode) node;
                result = ruleGroupTaskNode.getAnaModelId();
            }
            break;
            case DATA_CHECK: {
                DataCheckTaskNode checkTaskNode = (DataCheckTaskNode) node;
                result = checkTaskNode.getAnaModelId();
            }
            break;
            default:
                break;
        }
        return result;
    }
}
