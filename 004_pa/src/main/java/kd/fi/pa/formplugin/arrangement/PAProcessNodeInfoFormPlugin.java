/*
 * Drives a child form that shows and edits one node of a task-flow process and keeps it in step
 * with a parent view. When new data is created, it fills the fields from one of two sources: the
 * parent designer's node entry row, or, when opened from a node log, the node that follows the
 * current one in a process deserialized from a process instance. Field edits are copied into the
 * matching row of the parent's node entry, and the parent view's actions are then sent on; rule or
 * rule-group changes also tell the designer control to refresh the node. Lookup selectors are
 * filtered by the parent's analysis system and period type and by this form's model and
 * organizations. The two organization selectors route their picks back through a close callback
 * that enforces a count limit, and the current node is located through the nodeId page parameter.
 */
package kd.fi.pa.formplugin.arrangement;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.enums.StatusEnum;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.util.arrangement.ProcessNodeDesigner;
import kd.fi.pa.util.arrangement.service.view.ProcessDesignerViewNodeEventServiceImpl;

/**
 * 任务流程详细信息
 *
 */
public class PAProcessNodeInfoFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Registers this plugin as the before-selection listener on the seven lookup fields so that
     * beforeF7Select can add filters or close callbacks. Each control key must exist on the form,
     * because the returned control is used without a null check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit anaModel = this.getView().getControl("anamodel");
        anaModel.addBeforeF7SelectListener(this);

        MulBasedataEdit fetchDataOrg = this.getView().getControl("fetchdataorg");
        fetchDataOrg.addBeforeF7SelectListener(this);
        MulBasedataEdit executeOrg = this.getView().getControl("executeorg");
        executeOrg.addBeforeF7SelectListener(this);
        MulBasedataEdit checkOrg = this.getView().getControl("checkorg");
        checkOrg.addBeforeF7SelectListener(this);
        BasedataEdit businessRule = this.getView().getControl("businessrule");
        businessRule.addBeforeF7SelectListener(this);
        BasedataEdit ruleGroup = this.getView().getControl("rulegroup");
        ruleGroup.addBeforeF7SelectListener(this);
        BasedataEdit checkRule = this.getView().getControl("checkrule");
        checkRule.addBeforeF7SelectListener(this);
    }

    /**
     * Fills the form once new data is created. Any failure during initialization is rethrown as a
     * business exception that carries only the original message.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // 初始化组件数据
            this.initNodeField();
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 初始化组件信息
     */
    private void initNodeField() {
        // Chooses between two sources by the parent form id. A node-log parent shows the node
        // after the current one, taken from the stored process instance. Any other parent reads
        // the current node's row from the designer model. A missing parent view stops
        // initialization with an exception.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            throw new KDBizException("parent process view is not Exist...");
        }
        String parentFormId = parentView.getFormShowParameter().getFormId();
        // 获取任务流程状态
        String status = view.getFormShowParameter().getCustomParam("status") == null ? StatusEnum.STORAGE.getCode() : (String) view.getFormShowParameter().getCustomParam("status");
        // A missing status parameter is treated as the storage status, so only an explicit
        // submitted or audited status locks the panel.
        if (StatusEnum.AUDITED.getCode().equals(status) || StatusEnum.SUBMITTED.getCode().equals(status)) {
            // 已提交、已审核时 禁止编辑
            view.setEnable(Boolean.FALSE, new String[]{"flexpanelap"});
        }

        // 从日志链接查看从任务流程节点面板信息 加载当前节点的下一个节点的信息
        if ("pa_nodelog".equals(parentFormId)) {
            // In the node-log case the second panel is hidden, and the fields come from the
            // deserialized ProcessModel rather than from the designer model.
            view.setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            String currentNodeId = this.getCurrentNodeId();
            ProcessModel processInfo = this.getProcessInfo();
            // getNodeOfNext resolves the node that follows currentNodeId in the stored task node
            // chain. The result is used without a null check.
            TaskNode taskNode = processInfo.getTaskNode().getNodeOfNext(currentNodeId);
            // The fields here describe the next node, so the nodeid written to this form differs
            // from the nodeId page parameter.
            model.setValue("nodeid", taskNode.getNodeId());
            model.setValue("nodetype", taskNode.getNodeType());
            model.setValue("nodename", taskNode.getNodeName());
            model.setValue("nodedescription", taskNode.getDescription());

            TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(taskNode.getNodeType());
            // 从任务流程实例单据获取配置的组织信息
            Object instanceId = this.getView().getFormShowParameter().getCustomParam("instanceId");
            if (StringUtils.isBlank(instanceId)) {
                throw new KDBizException("[PAProcessNodeInfoFormPlugin#getProcessInfo] : instanceId is empty...");
            }
            // The instance's own execute organizations, when present, replace whatever
            // organizations each node was configured with.
            DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingleFromCache(instanceId, "pa_processinstance");
            DynamicObjectCollection executeOrgs = instanceDyn.getDynamicObjectCollection("executeorg");
            List<Long> executeOrgList = new ArrayList<>(10);
            // asConfigured stays true only when the instance has no execute organizations.
            // Example: an instance listing orgs 10 and 20 sets the organization field of every
            // node type to [10, 20], while an instance with none keeps the node's getOrgIds
            // values.
            boolean asConfigured = true;
            if (!CollectionUtils.isEmpty(executeOrgs)) {
                asConfigured = false;
                // Instance organization rows give their ids through the fbasedataid_id column.
                executeOrgList = executeOrgs.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
            }
            // Each node type fills its own organization field (fetchdataorg, executeorg or
            // checkorg) plus its type-specific rule fields. An unrecognized type falls to default
            // and leaves those fields empty, whereas the designer branch throws for it.
            switch (nodeTypeEnum) {
                case DATA_FETCH:
                    DataFetchTaskNode fetchNode = (DataFetchTaskNode) taskNode;
                    if (asConfigured) {
                        model.setValue("fetchdataorg", fetchNode.getOrgIds().toArray());
                    } else {
                        model.setValue("fetchdataorg", executeOrgList.toArray());
                    }
                    model.setValue("anamodel", fetchNode.getAnaModelId());
                    model.setValue("ispending", fetchNode.isPendingInError());
                    model.setValue("isend", fetchNode.isEndInFail());
                    break;
                case BUSINESS_RULE:
                    BusinessRuleTaskNode ruleTaskNode = (BusinessRuleTaskNode) taskNode;
                    if (asConfigured) {
                        model.setValue("executeorg", ruleTaskNode.getOrgIds().toArray());
                    } else {
                        model.setValue("executeorg", executeOrgList.toArray());
                    }
                    model.setValue("anamodel", ruleTaskNode.getAnaModelId());
                    model.setValue("businessrule", ruleTaskNode.getBusinessRuleId());
                    model.setValue("isend", ruleTaskNode.isEndInFail());
                    break;
                case RULE_GROUP:
                    RuleGroupTaskNode ruleGroupTaskNode = (RuleGroupTaskNode) taskNode;
                    if (asConfigured) {
                        model.setValue("executeorg", ruleGroupTaskNode.getOrgIds().toArray());
                    } else {
                        model.setValue("executeorg", executeOrgList.toArray());
                    }
                    model.setValue("anamodel", ruleGroupTaskNode.getAnaModelId());
                    model.setValue("rulegroup", ruleGroupTaskNode.getRuleGroupId());
                    model.setValue("isend", ruleGroupTaskNode.isEndInFail());
                    break;
                case DATA_CHECK:
                    DataCheckTaskNode checkTaskNode = (DataCheckTaskNode) taskNode;
                    if (asConfigured) {
                        model.setValue("checkorg", checkTaskNode.getOrgIds().toArray());
                    } else {
                        model.setValue("checkorg", executeOrgList.toArray());
                    }
                    model.setValue("anamodel", checkTaskNode.getAnaModelId());
                    Set<Long> checkRuleIdSet = checkTaskNode.getCheckRuleIdSet();
                    // Check rules are written only when the node has at least one, so a null or
                    // empty set leaves the field untouched.
                    if (checkRuleIdSet != null && !checkRuleIdSet.isEmpty()) {
                        model.setValue("checkrule", checkRuleIdSet.toArray());
                    }
                    model.setValue("ispending", checkTaskNode.isPendingInError());
                    model.setValue("isend", checkTaskNode.isEndInFail());
                    break;
                default:
                    break;
            }

        } else { // 设计器界面中查看当前节点
            // Designer case: the parent's nodeentryentity row matching nodeId is copied field by
            // field. The analysis model is written as its id and skipped when the row has none.
            DynamicObject currentNode = this.getCurrentNodeModel();
            model.setValue("nodeid", currentNode.getString("nodeid"));
            model.setValue("nodetype", currentNode.getString("nodetype"));
            model.setValue("nodename", currentNode.getString("nodename"));
            DynamicObject anaModel = currentNode.getDynamicObject("anamodel");
            if (anaModel != null) {
                model.setValue("anamodel", anaModel.getLong("id"));
            }
            model.setValue("nodedescription", currentNode.getString("nodedescription"));

            TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(currentNode.getString("nodetype"));
            switch (nodeTypeEnum) {
                case DATA_FETCH:
                    // Each organization row is reduced to its referenced id through the
                    // fbasedataid object, giving an Object[] of ids for setValue.
                    Object[] fetchDataOrgIds = currentNode.getDynamicObjectCollection("fetchdataorg").stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).toArray();
                    model.setValue("fetchdataorg", fetchDataOrgIds);
                    model.setValue("ispending", currentNode.getBoolean("ispending"));
                    model.setValue("isend", currentNode.getBoolean("isend"));
                    break;
                case BUSINESS_RULE:
                    // This case reads the id from the fbasedataid_id column instead of through the
                    // fbasedataid object used by the other cases.
                    Object[] executeOrgOfRule = currentNode.getDynamicObjectCollection("executeorg").stream().map(dy -> dy.getLong("fbasedataid_id")).toArray();
                    model.setValue("executeorg", executeOrgOfRule);
                    DynamicObject businessRule = currentNode.getDynamicObject("businessrule");
                    if (Objects.nonNull(businessRule)) {
                        model.setValue("businessrule", businessRule.getLong("id"));
                    }
                    model.setValue("isend", currentNode.getBoolean("isend"));
                    break;
                case RULE_GROUP:
                    Object[] executeOrgOfGroup = currentNode.getDynamicObjectCollection("executeorg").stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).toArray();
                    model.setValue("executeorg", executeOrgOfGroup);
                    DynamicObject ruleGroup = currentNode.getDynamicObject("rulegroup");
                    if (Objects.nonNull(ruleGroup)) {
                        model.setValue("rulegroup", ruleGroup.getLong("id"));
                    }
                    model.setValue("isend", currentNode.getBoolean("isend"));
                    break;
                case DATA_CHECK:
                    Object[] checkOrg = currentNode.getDynamicObjectCollection("checkorg").stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).toArray();
                    model.setValue("checkorg", checkOrg);
                    // The check rule collection is passed on as a whole rather than as ids, and
                    // only when it holds at least one rule.
                    MulBasedataDynamicObjectCollection checkRule = (MulBasedataDynamicObjectCollection) currentNode.get("checkrule");
                    if (Objects.nonNull(checkRule) && !checkRule.isEmpty()) {
                        model.setValue("checkrule", checkRule);
                    }
                    model.setValue("ispending", currentNode.getBoolean("ispending"));
                    model.setValue("isend", currentNode.getBoolean("isend"));
                    break;
                default:
                    throw new KDBizException("[PAProcessNodeInfoFormPlugin#initNodeField] : unSupport TaskNodeTypeEnum...");
            }
        }
    }

    /**
     * Mirrors each edit of this form into the current node's row of the parent process model, then
     * pushes the parent's actions. Only the first entry of the change set is read. The parent must
     * be the task arrangement form, because getProcessModel throws otherwise. Any exception,
     * including one for an unknown property name, is rethrown as a business exception with the
     * original message.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 响应属性变化的名称
        String propName = e.getProperty().getName();
        // 响应属性变化后新的值
        Object newValue = e.getChangeSet()[0].getNewValue();
        try {
            IDataModel processModel = this.getProcessModel();
            // The row index is looked up before the switch, so every case writes to the same row
            // of nodeentryentity. If nodeId matches no row, the index falls back to 0.
            int nodeIndex = this.getCurrentNodeIndex();
            switch (propName) {
                case "nodename":
                case "nodedescription":
                    // 支持多语言
                    this.setMultiStringField(processModel, propName, newValue, nodeIndex);
                    break;
                // Lookup values are stored on the parent row as the referenced id, and a cleared
                // lookup clears the parent field.
                case "anamodel":
                    if (newValue == null) {
                        processModel.setValue("anamodel", null, nodeIndex);
                    } else {
                        processModel.setValue("anamodel", ((DynamicObject) newValue).getLong("id"), nodeIndex);
                    }
                    break;
                case "fetchdataorg":
                    Object[] fetchDataOrgIds;
                    if (newValue == null) {
                        fetchDataOrgIds = null;
                    } else {
                        // Each selected row's referenced organization is reduced to its id. A null
                        // value clears the parent field.
                        fetchDataOrgIds = ((MulBasedataDynamicObjectCollection) newValue).stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).toArray();
                    }
                    processModel.setValue("fetchdataorg", fetchDataOrgIds, nodeIndex);
                    break;
                case "executeorg":
                    Object[] executeOrgIds;
                    if (newValue == null) {
                        executeOrgIds = null;
                    } else {
                        executeOrgIds = ((MulBasedataDynamicObjectCollection) newValue).stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).toArray();
                    }
                    processModel.setValue("executeorg", executeOrgIds, nodeIndex);
                    break;
                case "checkorg":
                    Object[] checkOrgIds;
                    if (newValue == null) {
                        checkOrgIds = null;
                    } else {
                        checkOrgIds = ((MulBasedataDynamicObjectCollection) newValue).stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).toArray();
                    }
                    processModel.setValue("checkorg", checkOrgIds, nodeIndex);
                    break;
                case "businessrule":
                    if (newValue == null) {
                        processModel.setValue("businessrule", null, nodeIndex);
                    } else {
                        processModel.setValue("businessrule", ((DynamicObject) newValue).getLong("id"), nodeIndex);
                    }
                    // A rule or rule-group change also sends a view-node message to the designer
                    // control, on top of the form action sent after the switch.
                    sendViewNodeMessage();
                    break;
                case "rulegroup":
                    if (newValue == null) {
                        processModel.setValue("rulegroup", null, nodeIndex);
                    } else {
                        processModel.setValue("rulegroup", ((DynamicObject) newValue).getLong("id"), nodeIndex);
                    }
                    sendViewNodeMessage();
                    break;
                case "checkrule":
                    if (newValue == null) {
                        processModel.setValue("checkrule", null, nodeIndex);
                    } else {
                        // Check rules are passed to the parent as the collection itself, not as an
                        // id array like the organization fields.
                        processModel.setValue("checkrule", newValue, nodeIndex);
                    }
                    break;
                case "ispending":
                    processModel.setValue("ispending", newValue, nodeIndex);
                    break;
                case "isend":
                    processModel.setValue("isend", newValue, nodeIndex);
                    break;
                default:
                    // A property not listed above raises an exception, so any newly bound field on
                    // this form needs its own case here.
                    throw new KDBizException("[PAProcessNodeInfoFormPlugin#propertyChanged] : unSupport propertyChange...");
            }

            // 通知父视图
            this.sendActionToParentView();

        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 发送消息给设计器，更新视图界面信息
     */
    private void sendViewNodeMessage() {
        // Builds a single-entry result list that describes the node's changed detail and hands it
        // to the designer control customcontrolap on the parent view. Nothing is sent while the
        // form has no nodeid.
        IFormView parentView = this.getView().getParentView();
        Object nodeId = this.getModel().getValue("nodeid");
        if (nodeId == null || StringUtils.isEmpty(nodeId.toString())) {
            return;
        }
        // Once a nodeid exists, a null result from the service is still sent as a failure result,
        // so the designer receives a response carrying the VIEW_NODE code either way.
        List<ActionEventResult> results = new ArrayList<>(2);
        ProcessDesignerViewNodeEventServiceImpl service = new ProcessDesignerViewNodeEventServiceImpl();
        ViewNodeEventResult viewNodeEventResult = service.viewNodeChangeDetailInfo(parentView, nodeId.toString());
        ActionEventResult actionEventResult;
        if (viewNodeEventResult == null) {
            actionEventResult = ActionEventResult.fail("[ViewNodeEventAction#execute] view node event is failed...");
        } else {
            actionEventResult = ActionEventResult.success(viewNodeEventResult);
        }
        actionEventResult.setCode(TaskNodeActionEnum.VIEW_NODE.getCode());
        results.add(actionEventResult);

        // The result list is wrapped under the key result in the data returned to the designer
        // control.
        Map<String, Object> returnData = new LinkedHashMap<>();
        returnData.put("result", results);

        // 传递修改信息给parentView
        ProcessNodeDesigner.build(parentView, "customcontrolap").returnData(returnData);
    }

    /**
     * 在多语言环境下 设置正确的字段值
     *
     * @param processModel
     * @param propName
     * @param newValue
     * @param nodeIndex
     */
    private void setMultiStringField(IDataModel processModel, String propName, Object newValue, int nodeIndex) {
        // newValue must be a LocaleDynamicObjectCollection holding one row per language. The row
        // whose localeid equals the name of the request language is copied; otherwise the first
        // row is used. Example: with rows for two locales and the request in the second, the
        // second row's text is written. An empty or null collection leaves the parent field
        // unchanged.
        LocaleDynamicObjectCollection localeValues = (LocaleDynamicObjectCollection) newValue;
        if (!CollectionUtils.isEmpty(localeValues)) {
            Lang lang = RequestContext.get().getLang();
            Optional<DynamicObject> first = localeValues.stream().filter(v -> lang.name().equals(v.getString("localeid"))).findFirst();
            if (first.isPresent()) {
                processModel.setValue(propName, first.get().getString(propName), nodeIndex);
            } else {
                processModel.setValue(propName, localeValues.get(0).getString(propName), nodeIndex);
            }
        }
    }

    /**
     * Adds filters or close callbacks before a lookup opens. When a prerequisite is missing, it
     * shows a tip and cancels the event so no selector opens. Fields with no case, such as
     * checkorg, open with no extra filter and no callback.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 响应F7选择渲染的字段
        String fieldKey = evt.getProperty().getName();
        try {
            switch (fieldKey) {
                case "anamodel":
                    IDataModel processModel = this.getProcessModel();
                    // The analysis system and period type are read from the parent process header,
                    // not from this form, so both must be set there before a model can be picked.
                    DynamicObject anaSystem = (DynamicObject) processModel.getValue("anasystem");
                    if (anaSystem == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u4efb\u52a1\u6d41\u8bbe\u7f6e\u4fe1\u606f\u7684\u5206\u6790\u4f53\u7cfb\u3002", "PAProcessNodeInfoFormPlugin_0", "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    DynamicObject periodType = (DynamicObject) processModel.getValue("periodtype");
                    if (periodType == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u4efb\u52a1\u6d41\u8bbe\u7f6e\u4fe1\u606f\u7684\u671f\u95f4\u7c7b\u578b\u3002", "PAProcessNodeInfoFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // Candidate model ids come from PAAnalysisModelHelper for this analysis
                    // system. A model must also match the period type, be enabled and have its
                    // table created, and all four conditions are joined with and.
                    QFilter modelIdFilter = new QFilter("id", "in", PAAnalysisModelHelper.queryModelWithBDPeriodBySystemId(anaSystem.getLong("id")));
                    QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType.getLong("id"));
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    QFilter existTableFilter = AnalysisModelTable.tableCreatedQFilter();
                    evt.addCustomQFilter(modelIdFilter.and(periodTypeFilter).and(existTableFilter).and(enableFilter));
                    break;
                case "fetchdataorg":
                    // The close callback's action id is the field key. closedCallBack matches on
                    // it to apply the count limit before writing the pick.
                    evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "fetchdataorg"));
                    break;
                case "executeorg":
                    evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "executeorg"));
                    break;
                case "businessrule":
                case "rulegroup":
                    // Rules and rule groups depend on three values, checked in this order: the
                    // parent's analysis system, this form's analysis model, and at least one
                    // execute organization. The first missing value cancels the selection.
                    processModel = this.getProcessModel();
                    anaSystem = (DynamicObject) processModel.getValue("anasystem");
                    if (anaSystem == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5728\u4efb\u52a1\u6d41\u8bbe\u7f6e\u4fe1\u606f\u91cc\u9009\u62e9\u201c\u5206\u6790\u4f53\u7cfb\u201d\u3002", "PAProcessNodeInfoFormPlugin_4", "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    DynamicObject anaModel = (DynamicObject) this.getModel().getValue("anamodel");
                    if (anaModel == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u5206\u6790\u6a21\u578b\u201d\u3002", "PAProcessNodeInfoFormPlugin_5", "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // 未选择任何组织时
                    DynamicObjectCollection executeOrg = (DynamicObjectCollection) this.getModel().getValue("executeorg");
                    if (CollectionUtils.isEmpty(executeOrg)) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u6267\u884c\u7ec4\u7ec7\u201d\u3002", "PAProcessNodeInfoFormPlugin_6", "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // The list is narrowed to ids reachable by every chosen organization, computed
                    // by intersecting one query per organization.
                    List<Long> orgIds = executeOrg.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
                    ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    QFilter baseFilter = new QFilter("analysissystem", "=", anaSystem.getLong("id"))
                            .and(new QFilter("analysismodel", "=", anaModel.getLong("id")));
                    String entityNumber;
                    // 不同实体的过滤条件不同
                    if ("rulegroup".equals(fieldKey)) {
                        // Rule groups are queried from pa_businessplan with an enable condition.
                        // Business rules come from pa_businessrule and additionally require status
                        // C.
                        entityNumber = "pa_businessplan";
                        baseFilter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                    } else {
                        entityNumber = "pa_businessrule";
                        baseFilter.and(new QFilter("status", "=", "C"))
                                .and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                    }
                    List<Long> entityIdRetainList = new ArrayList<>(4);
                    // The organization ids are first passed through BaseDataCommonService for this
                    // entity, and one query runs per organization it returns.
                    List<Long> supCtrOrgList = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entityNumber, orgIds);
                    for (Long orgId : supCtrOrgList) {
                        this.getRetainEntityIdList(entityNumber, orgId, baseFilter, entityIdRetainList);
                        // When the first organization yields no ids, the loop also ends here,
                        // leaving the filter with an empty id list.
                        if (entityIdRetainList.isEmpty()) {
                            break;
                        }
                    }
                    // The id filter is set on the list filter parameter rather than added as a
                    // custom filter, unlike the analysis model and check rule cases.
                    QFilter idFilter = new QFilter("id", "in", entityIdRetainList);
                    filterParameter.setFilter(idFilter);
                    break;
                case "checkrule":
                    // Check rules need the parent's analysis system, this form's analysis model
                    // and at least one check organization, checked in that order.
                    processModel = this.getProcessModel();
                    anaSystem = (DynamicObject) processModel.getValue("anasystem");
                    if (anaSystem == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5728\u4efb\u52a1\u6d41\u8bbe\u7f6e\u4fe1\u606f\u91cc\u9009\u62e9\u201c\u5206\u6790\u4f53\u7cfb\u201d\u3002", "PAProcessNodeInfoFormPlugin_4", "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    anaModel = (DynamicObject) this.getModel().getValue("anamodel");
                    if (anaModel == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u5206\u6790\u6a21\u578b\u201d\u3002", "PAProcessNodeInfoFormPlugin_5", "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    DynamicObjectCollection checkOrg = (DynamicObjectCollection) this.getModel().getValue("checkorg");
                    if (CollectionUtils.isEmpty(checkOrg)) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u6821\u9a8c\u7ec4\u7ec7\u201d\u3002", "PAProcessNodeInfoFormPlugin_9", "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // Check rules are limited to the chosen analysis model and to base data usable
                    // by the check organizations, using BaseDataServiceHelper's filter for the
                    // selector's form id. Rows with runMode 2 are excluded.
                    List<Long> useOrgIds = checkOrg.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
                    evt.addCustomQFilter(new QFilter("model", "=", anaModel.getPkValue()));
                    ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(parameter.getBillFormId(), useOrgIds, false);
                    baseDataFilter.and("runMode", "!=", "2");
                    evt.addCustomQFilter(baseDataFilter);
                    break;
            }

        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Queries the ids of entityNumber that match baseFilter and the base-data filter for one
     * organization, then merges them into retainList. A query error is shown as an error
     * notification and leaves retainList as it was, so the caller's loop goes on with the ids
     * gathered so far.
     */
    private void getRetainEntityIdList(String entityNumber, Long orgId, QFilter baseFilter, List<Long> retainList) {
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
        // The try-with-resources closes the DataSet after reading. The first argument names the
        // query.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PARuleExecuteFormPlugin.getRetainEntityIdList", entityNumber, "id", new QFilter[]{baseFilter, orgFilter}, null)) {
            if (ds != null) {
                List<Long> currentEntityIdList = new ArrayList<>(4);
                while (ds.hasNext()) {
                    currentEntityIdList.add(ds.next().getLong("id"));
                }
                // Intersects the ids across organizations: the first organization seeds the list,
                // and each later one keeps only ids also visible to it. The result is the set of
                // entities usable by every chosen organization. Example: org A yields {1,2,3} and
                // org B yields {2,3,4}, so the list becomes {2,3}. The caller stops once the list
                // is empty, so an empty intersection is never seeded afresh by a later
                // organization.
                if (retainList.isEmpty()) {
                    retainList.addAll(currentEntityIdList);
                } else {
                    retainList.retainAll(currentEntityIdList);
                }
            }

        } catch (Exception e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("F7\u8fc7\u6ee4\u5f02\u5e38\uff1a%s", "PAProcessNodeInfoFormPlugin_10", "fi-pa-formplugin", new Object[0]),
                    e.getMessage()));
        }
    }

    /**
     * Handles the two organization selectors whose callbacks were set in beforeF7Select; other
     * action ids are ignored. A pick larger than the configured limit is rejected with a tip, and
     * the field keeps its old value. Otherwise the selected primary keys are written and the field
     * is redrawn. Example: with a limit of 5, choosing 6 organizations shows the tip, while
     * choosing 5 writes all five.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        try {

            switch (actionId) {
                case "fetchdataorg":
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    if (returnData != null) {
                        // The fetch limit comes from getSyncDataOrgSize and the execute limit from
                        // getRuleExecOrgCountLimit, so the two fields can allow different counts.
                        int orgCountLimit = PACustomParamHelper.getSyncDataOrgSize();

                        if (returnData.size() > orgCountLimit) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u6700\u591a\u53ef\u9009%s\u4e2a\u7ec4\u7ec7\u3002", "PAProcessNodeInfoFormPlugin_2", "fi-pa-formplugin", new Object[0]), orgCountLimit));
                        } else {
                            this.getModel().setValue("fetchdataorg", returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
                            this.getView().updateView("fetchdataorg");
                        }
                    }
                    break;
                case "executeorg":
                    returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    if (returnData != null) {
                        int orgCountLimit = PACustomParamHelper.getRuleExecOrgCountLimit();
                        if (returnData.size() > orgCountLimit) {
                            // The tip names the node, using an empty string when nodename is
                            // unset, together with the limit.
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8282\u70b9%1$s\uff1a\u53ea\u5141\u8bb8\u52fe\u9009%2$s\u5bb6\u7ec4\u7ec7\u8fdb\u884c\u89c4\u5219\u6267\u884c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                                    "PAProcessNodeInfoFormPlugin_3", "fi-pa-formplugin", new Object[0]),
                                    model.getValue("nodename") == null ? "" : model.getValue("nodename").toString(),
                                    orgCountLimit));
                        } else {
                            this.getModel().setValue("executeorg", returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
                            this.getView().updateView("executeorg");
                        }
                    }
                    break;
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Reads the nodeId page parameter and throws when it is missing or blank. Every lookup of the
     * current node goes through here.
     */
    private String getCurrentNodeId() {
        // 从页面参数获取当前节点的id
        String currentNodeId = (String) this.getView().getFormShowParameter().getCustomParam("nodeId");
        if (StringUtils.isBlank(currentNodeId)) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getCurrentNodeModel] : nodeId is empty...");
        }
        return currentNodeId;
    }

    /**
     * Loads the process instance from cache by the instanceId parameter and deserializes its
     * processinfo_tag text from Base64 into a ProcessModel. A missing instance id, blank process
     * text or failed deserialization each raise a business exception.
     */
    private ProcessModel getProcessInfo() {
        // 从任务流程实例获取流程信息
        Object instanceId = this.getView().getFormShowParameter().getCustomParam("instanceId");
        if (StringUtils.isBlank(instanceId)) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getProcessInfo] : instanceId is empty...");
        }
        DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingleFromCache(instanceId, "pa_processinstance");
        String processInfo = instanceDyn.getString("processinfo_tag");
        if (StringUtils.isBlank(processInfo)) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getProcessInfo] : processInfo is empty...");
        }
        ProcessModel processModel = null;
        try {
            processModel = (ProcessModel) SerializationUtils.deSerializeFromBase64(processInfo);
        } catch (Exception e) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getProcessInfo] : deSerializeFromBase64" + e.getMessage());
        }
        return processModel;
    }

    /**
     * Scans every row of the parent's nodeentryentity and keeps the index of the last row whose
     * nodeid equals the current node id. Example: rows n1, n2, n3 with current node n2 give 1.
     * With no match the method returns 0, which addresses the first row.
     */
    private int getCurrentNodeIndex() {
        int nodeIndex = 0;
        String currentNodeId = this.getCurrentNodeId();
        IDataModel processModel = this.getProcessModel();
        for (int i = 0; i < processModel.getEntryEntity("nodeentryentity").size(); i++) {
            DynamicObject nodeEntry = processModel.getEntryEntity("nodeentryentity").get(i);
            if (nodeEntry.getString("nodeid").equals(currentNodeId)) {
                nodeIndex = i;
            }
        }
        return nodeIndex;
    }

    /**
     * Returns the first parent node row whose nodeid equals the current node id, and throws when
     * none matches, unlike getCurrentNodeIndex, which falls back to 0.
     */
    private DynamicObject getCurrentNodeModel() {
        String currentNodeId = this.getCurrentNodeId();
        if (StringUtils.isBlank(currentNodeId)) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getCurrentNodeModel] : nodeId is empty...");
        }
        IDataModel processModel = this.getProcessModel();
        Optional<DynamicObject> currentNodeOption = processModel.getEntryEntity("nodeentryentity").stream().filter(entry -> currentNodeId.equals(entry.getString("nodeid"))).findFirst();
        if (!currentNodeOption.isPresent()) {
            throw new KDBizException("[PAProcessNodeInfoFormPlugin#getCurrentNodeModel] : currentNode is not exist...");
        }
        return currentNodeOption.get();
    }

    /**
     * Returns the parent's data model only when the parent is the pa_taskarrangement form and
     * throws otherwise, so the edit and lookup handlers that call it work only under that form.
     */
    private IDataModel getProcessModel() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null || !"pa_taskarrangement".equals(parentView.getFormShowParameter().getFormId())) {
            throw new KDBizException("parent process view is not Exist...");
        }
        return parentView.getModel();
    }

    /**
     * 发送表单动作给ParentView
     */
    private void sendActionToParentView() {
        // Sends the parent view's pending actions through this form's request so that changes
        // written to the parent model reach the client. Does nothing when there is no parent.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            this.getView().sendFormAction(parentView);
        }
    }

}
