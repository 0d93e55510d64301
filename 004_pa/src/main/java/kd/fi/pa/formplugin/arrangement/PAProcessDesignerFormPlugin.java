/*
 * Backs the bill form where a task flow is designed on a front-end custom control. Form events
 * here are turned into FrontEventRequest batches and pushed to that control through
 * sendRequestToFront, while events raised by the control arrive in customEvent and are handed to
 * ProcessNodeDesigner. Node and relation entry rows are rebuilt into a TaskNode graph and checked
 * by processCheck and checkNodeValidation, whose HighLightInfo marks faulty nodes and lines on the
 * canvas. Submit is blocked by that check and by a creator-or-manager permission test in
 * beforeDoOperation. Switching the analysis system asks for confirmation and either clears the
 * flow or restores the old value in confirmCallBack.
 */
package kd.fi.pa.formplugin.arrangement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.pa.arrangement.builder.ProcessModelBuilder;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.arrangement.param.front.FrontEventRequest;
import kd.fi.pa.arrangement.param.front.HighLightInfo;
import kd.fi.pa.arrangement.param.front.NodeUpdateInfo;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.enums.ProcessFrontActionEnum;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.util.arrangement.ProcessNodeDesigner;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;

/**
 * 任务流编排画面插件
 */
public class PAProcessDesignerFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only in processCheck, to log the stack trace of a failed graph build before it is
     * rethrown.
     */
    private static final Log logger = LogFactory.getLog(PAProcessDesignerFormPlugin.class);

    /**
     * Key of the canvas control; sendRequestToFront and customEvent wrap it in
     * ProcessNodeDesigner, while afterDoOperation writes to it directly with setData.
     */
    public static final String CUSTOM_CONTROL = "customcontrolap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 通知人
        BasedataEdit noticeUser = this.getView().getControl("noticeuser");
        // Needed so beforeF7Select runs for the notice-user field and attaches the close callback;
        // without it closedCallBack never receives the "noticeuser" action and the 20-user cap is
        // never applied.
        noticeUser.addBeforeF7SelectListener(this);
    }

    /**
     * 新建的时候把传入参数中的分析体系赋值给页面
     *
     * @param e 参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        // The custom param is parsed through toString, so "0" counts as no analysis system and the
        // field stays empty; a non-numeric value makes Long.parseLong throw.
        Object anaSystemId = view.getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && Long.parseLong(anaSystemId.toString()) != 0) {
            this.getModel().setValue("anasystem", anaSystemId);
        }
    }

    /**
     * 加载数据后触发，任务流是否被引用，如果是则锁定编码、名称、分析体系和期间类型，不能修改
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        Object pkId = model.getValue("id");
        // A null or zero id marks a bill that has not been saved yet, which cannot be referenced,
        // so the reference lookup is skipped.
        if (pkId != null && Long.parseLong(pkId.toString()) != 0) {
            // 对数据进行检查
            boolean refrenced = BaseDataRefrenceHelper.isRefrenced("pa_taskarrangement", pkId);
            // Once another record references this task flow, the four key fields are locked for
            // the rest of this form session; other fields stay editable.
            if (refrenced) {
                // 被引用就不能修改
                this.getView().setEnable(Boolean.FALSE, "number", "name", "anasystem", "periodtype");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Any failure in either button is rethrown as KDBizException carrying only the message, so
        // the original stack trace is not kept.
        try {
            switch (itemKey) {
                case "bar_save": // 保存
                    // 取消当前的边框高亮显示，待保存成功后再处理
                    sendRequestToFront(
                            FrontEventRequest.of(ProcessFrontActionEnum.CANCEL_HIGHLIGHT.getCode(), null),
                            FrontEventRequest.of(ProcessFrontActionEnum.TO_SAVE.getCode(), null));
                    break;
                case "check": // 流程校验
                    // processCheck shows its own tip or error notification when it fails, so only
                    // the success message is shown here.
                    boolean flag = this.processCheck();
                    if (flag) {
                        // 如果校验成功，就去掉边框高亮显示
                        sendRequestToFront(
                                FrontEventRequest.of(ProcessFrontActionEnum.CANCEL_HIGHLIGHT.getCode(), null));
                        this.getView().showSuccessNotification(ResManager.loadKDString("任务流校验通过。", "PAProcessDesignerFormPlugin_10", "fi-pa-formplugin"));
                    }
                    break;
                default:
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = this.getView();
        FormOperate operate = (FormOperate) args.getSource();
        //操作名称
        String operateKey = operate.getOperateKey();
        //操作结果
        OperationResult operationResult = args.getOperationResult();
        //前端自定义控件
        CustomControl customControl = view.getControl(CUSTOM_CONTROL);
        // For unaudit and unsubmit the control is answered under the key "result" with a
        // one-element list; the code from TaskNodeActionEnum tells the control which action the
        // answer belongs to.
        Map<String, Object> returnData = new LinkedHashMap<>();
        List<ActionEventResult> results = new ArrayList<>(2);

        if ("unaudit".equals(operateKey)) {
            // Unlike the submit and save branches, this branch answers on failure as well, with a
            // fail result.
            ActionEventResult actionEventResult = operationResult.isSuccess()
                    ? ActionEventResult.success(null)
                    : ActionEventResult.fail("unauditOperation is failed");
            actionEventResult.setCode(TaskNodeActionEnum.UNAUDIT.getCode());
            results.add(actionEventResult);
            returnData.put("result", results);
            customControl.setData(returnData);
        } else if ("unsubmit".equals(operateKey)) {
            ActionEventResult actionEventResult = operationResult.isSuccess()
                    ? ActionEventResult.success(null)
                    : ActionEventResult.fail("unsubmitOperation is failed");
            actionEventResult.setCode(TaskNodeActionEnum.UNSUBMIT.getCode());
            results.add(actionEventResult);
            returnData.put("result", results);
            customControl.setData(returnData);
        } else if ("sumbit_donothing".equals(operateKey) && operationResult.isSuccess()) {
            // 提交成功后，取消边框显示
            sendRequestToFront(FrontEventRequest.of(ProcessFrontActionEnum.CANCEL_HIGHLIGHT.getCode(), null),
                    FrontEventRequest.of(ProcessFrontActionEnum.TO_SUBMIT.getCode(), null));
        } else if ("save".equals(operateKey) && operationResult.isSuccess()) {
            OperateOption option = operate.getOption();
            // A save that carries the option variable "sumbit_donothing" runs as part of a submit,
            // so its own success message is suppressed and the user sees only the submit outcome.
            if (option != null && option.containsVariable("sumbit_donothing")) {
                // 如果是保存和提交单据的时候，就不弹框
                args.getOperationResult().setShowMessage(false);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change-set entry is read, so when one event changes several rows, only
        // row 0 is pushed to the canvas.
        Object newValue = e.getChangeSet()[0].getNewValue();
        try {
            switch (propName) {
                case "nodename": // 修改节点信息
                    // The nodeid of the changed entry row is the link between the model row and
                    // the node drawn on the canvas.
                    String nodeId = e.getChangeSet()[0].getDataEntity().getString("nodeid");
                    // 默认为空
                    String nodeName = "";

                    LocaleDynamicObjectCollection localeNames = (LocaleDynamicObjectCollection) newValue;
                    // An empty multi-language value leaves nodeName as "", which blanks the label
                    // on the canvas.
                    if (!CollectionUtils.isEmpty(localeNames)) {
                        // 优先获取当前语言下的节点名称
                        Lang lang = RequestContext.get().getLang();
                        // Each locale row's localeid is compared with the Lang enum name of the
                        // current request; if no row matches, the first row is used. For example,
                        // with rows for zh_CN and en_US and lang en_US, the en_US text is sent.
                        Optional<DynamicObject> first = localeNames.stream().filter(v -> lang.name().equals(v.getString("localeid"))).findFirst();
                        if (first.isPresent()) {
                            // The text column inside each locale row has the same name as the
                            // property, "nodename".
                            nodeName = first.get().getString(propName);
                        } else {
                            nodeName = localeNames.get(0).getString(propName);
                        }
                    }

                    sendRequestToFront(FrontEventRequest.of(ProcessFrontActionEnum.UPDATE_NODE.getCode(), new NodeUpdateInfo(nodeId, "nodeName", nodeName)));
                    break;
                case "businessrule": // 业务规则编号改变了，修改一下节点规则信息
                case "rulegroup": 
                    // Both fields end up as an array of business-rule objects. A single rule is
                    // loaded directly, and a rule group is expanded into the rules listed in its
                    // entry.
                    nodeId = e.getChangeSet()[0].getDataEntity().getString("nodeid");
                    DynamicObject[] businessRuleDys;
                    if ("businessrule".equals(propName)) {
                        DynamicObject businessRule = (DynamicObject) newValue;
                        if (businessRule == null) {
                            // A cleared business rule returns and a cleared rule group breaks;
                            // either way no update reaches the canvas, so the node keeps its
                            // earlier rule display.
                            return;
                        }
                        businessRuleDys = new DynamicObject[] { BusinessDataServiceHelper.loadSingleFromCache(businessRule.getLong("id"), "pa_businessrule") };
                    } else {
                        DynamicObject ruleGroup = (DynamicObject) newValue;
                        if (ruleGroup == null) {
                            break;
                        }
                        DynamicObject ruleGroupDy = BusinessDataServiceHelper.loadSingleFromCache(ruleGroup.getLong("id"), "pa_businessplan");
                        // 找到业务规则id
                        Object[] businessRuleIds = ruleGroupDy.getDynamicObjectCollection("pa_businessplan_rule").stream()
                                .map(rule -> rule.getDynamicObject("rulenumber").getLong("id"))
                                .toArray();
                        // The rules are loaded in one call by their id array against the
                        // pa_businessrule metadata.
                        businessRuleDys = BusinessDataServiceHelper.load(businessRuleIds, EntityMetadataCache.getDataEntityType("pa_businessrule"));
                    }
                    ViewNodeEventResult viewNodeEventResult = ViewNodeActionEventHelper.buildViewNodeDetailResultNoStatus(nodeId, null, businessRuleDys);
                    // 更新业务规则
                    sendRequestToFront(FrontEventRequest.of(ProcessFrontActionEnum.UPDATE_NODE.getCode(),
                            new NodeUpdateInfo(nodeId, "businessrule".equals(propName) ? "businessRule" : "ruleGroup", viewNodeEventResult.getBusinessRuleInfoList())));
                    break;
                case "anasystem": // 分析体系改变时，清空任务流
                    DynamicObject oldAnaSystem = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    // The confirm appears only when a previous value existed, so a first selection
                    // goes through silently. The old id is passed as the custom value so a No
                    // answer can restore it.
                    if (oldAnaSystem != null) {
                        this.getView().showConfirm(ResManager.loadKDString("切换分析体系后，系统将清空所有配置信息，请确认是否继续。",
                                "PAProcessDesignerFormPlugin_8", "fi-pa-formplugin"), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("changeSystem", this), null, String.valueOf(oldAnaSystem.getLong("id")));
                    }
                    break;
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 获取回调的标志
        String actionId = messageBoxClosedEvent.getCallBackId();
        // The callback id matches the one given to ConfirmCallBackListener in propertyChanged.
        if ("changeSystem".equals(actionId)) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                // 选择移除
                clearCurrentProcess();
                // 清空前端页面
                sendRequestToFront(FrontEventRequest.of(ProcessFrontActionEnum.CLEAR.getCode(), null));
            } else {
                IDataModel model = this.getModel();
                // 设置会原来的值
                String oldValue = messageBoxClosedEvent.getCustomVaule();
                // The old id is written back in init mode so the restore does not raise another
                // anasystem change and a second confirm.
                model.beginInit();
                model.setValue("anasystem", Long.valueOf(oldValue));
                model.endInit();
                // Changes made in init mode are not shown on their own, so the field is refreshed
                // explicitly.
                this.getView().updateView("anasystem");
            }
        }
    }

    /**
     * 清空任务流信息
     */
    private void clearCurrentProcess() {
        IDataModel model = this.getModel();
        // Init mode keeps these null writes from triggering propertyChanged again. The new
        // anasystem and the number are kept, and every other header field listed here is cleared.
        model.beginInit();
        // 清空任务流数据
        model.setValue("name", null);
        model.setValue("periodtype", null);
        model.setValue("processmanager", null);
        model.setValue("noticeuser", null);
        model.setValue("description", null);
        model.setValue("nodedatainfo", null);
        // 清空分录数据
        model.deleteEntryData("nodeentryentity");
        model.deleteEntryData("relationentryentity");
        model.endInit();
        // 刷新画面显示
        this.getView().updateView();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        try {
            // Either check can cancel the operation and nothing resets cancel to false, so submit
            // goes ahead only if both the flow check and the permission check pass.
            if ("submit".equals(operateKey)) {
                boolean succeed = processCheck();
                if (!succeed) {
                    args.setCancel(true);
                }
            }
            // 操作权限检查
            boolean result = this.operatePerMissionCheck(operateKey);
            if (result) {
                args.setCancel(true);
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }

    }

    /**
     * Returns true when the operation must be denied. The allowed users are the creator plus every
     * user in the processmanager multi-select field. Example: current user 100, creator 200,
     * managers {300}: "publish" shows a tip and returns true, while "save" falls to default and
     * returns false, so it is allowed.
     */
    public boolean operatePerMissionCheck(String operateKey) {
        if (StringUtils.isEmpty(operateKey)) {
            return false;
        }
        IDataModel model = this.getModel();
        long currUserId = RequestContext.get().getCurrUserId();
        Set<Object> userIds = new HashSet<>(10);
        // 创建人可以操作
        userIds.add(model.getValue("creator_id"));

        DynamicObjectCollection processManager = (DynamicObjectCollection) model.getValue("processmanager");
        // 获取流程管理员id
        if (processManager != null && !processManager.isEmpty()) {
            // Each multi-select row holds the referenced user under fbasedataid, and that user's
            // id is collected.
            userIds.addAll(processManager.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet()));
        }
        // 如果不是管理员或者创建者，不能进行操作
        if (!userIds.contains(currUserId)) {
            switch (operateKey) {
                case "publish":
                    this.getView().showTipNotification(ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行发布。",
                            "PAProcessDesignerFormPlugin_12", "fi-pa-formplugin"));
                    break;
                case "submit":
                    this.getView().showTipNotification(ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行提交。",
                            "PAProcessDesignerFormPlugin_13", "fi-pa-formplugin"));
                    break;
                case "unsubmit":
                    this.getView().showTipNotification(ResManager.loadKDString("不是该任务流的创建人或管理员，无法对任务流进行撤销。",
                            "PAProcessDesignerFormPlugin_14", "fi-pa-formplugin"));
                    break;
                case "audit":
                    this.getView().showTipNotification(ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行审核。",
                            "PAProcessDesignerFormPlugin_15", "fi-pa-formplugin"));
                    break;
                case "unaudit":
                    this.getView().showTipNotification(ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行反审核。",
                            "PAProcessDesignerFormPlugin_16", "fi-pa-formplugin"));
                    break;
                case "delete":
                    this.getView().showTipNotification(ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行删除。",
                            "PAProcessDesignerFormPlugin_17", "fi-pa-formplugin"));
                    break;
                default:
                    // Keys not listed here are not restricted by this check, even for users who
                    // are neither creator nor manager.
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 校验
     */
    private boolean processCheck() {
        // 如果数据未保存
        Long processId = (Long) this.getModel().getValue("id");
        // The check reads stored entry rows, so a new (null or 0 id) or edited bill is refused
        // until it is saved.
        if (processId == null || processId == 0 || this.getModel().getDataChanged()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先“保存”任务流，再“校验”。",
                    "PAProcessDesignerFormPlugin_0", "fi-pa-formplugin"));
            return false;
        }
        HighLightInfo highLightInfo;
        try {
            // 1. 校验所有节点
            IDataModel model = this.getModel();
            // 获取所有的Node
            Map<String, TaskNode> allNodeMapOfProcess = ProcessModelBuilder.getInstance().getAllNodeMapOfProcess(
                            model.getEntryEntity("nodeentryentity"),
                            model.getEntryEntity("relationentryentity"));
            // 进行校验
            highLightInfo = checkNodeValidation(allNodeMapOfProcess.values());
        } catch (Exception exception) {
            // The stack is logged at info level before being rethrown, because the KDBizException
            // keeps only the message.
            logger.info("[FI-PA-PROCESSINSTANCE] PAProcessDesignerFormPlugin:" + Arrays.toString(exception.getStackTrace()));
            throw new KDBizException(exception.getMessage());
        }

        // A null result means the start or end node is missing; checkNodeValidation has already
        // shown that error.
        if (highLightInfo == null) {
            return false;
        }

        // Passes only when both the node highlight list and the relation highlight list are empty.
        if (CollectionUtils.isEmpty(highLightInfo.getNodeHighLightInfos()) && CollectionUtils.isEmpty(highLightInfo.getRelationHighLightInfos())) {
            return true;
        }
        // 如果有错误数据，设置填充
        sendRequestToFront(FrontEventRequest.of(ProcessFrontActionEnum.HIGHLIGHT.getCode(), highLightInfo));

        // 在view上进行提示
        this.getView().showErrorNotification(ResManager.loadKDString("任务流校验不通过，请将鼠标悬停于红色高亮区域查看错误信息。",
                "PAProcessDesignerFormPlugin_11", "fi-pa-formplugin"));
        return false;
    }

    /**
     * 对所有的节点进行校验，便于在前端进行高亮显示
     *
     * @param allNodes 画面的所有节点
     */
    private HighLightInfo checkNodeValidation(Collection<TaskNode> allNodes) {
        // 前端高亮显示的数据
        HighLightInfo highLightInfo = new HighLightInfo();
        // 1. 是否包含开始节点
        Optional<TaskNode> startNodeOption = allNodes.stream().filter(node ->
                TaskNodeTypeEnum.getEnumByCode(node.getNodeType()) == TaskNodeTypeEnum.START).findFirst();
        // Without a start node, no further checks run.
        if (!startNodeOption.isPresent()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请添加“开始”节点。",
                    "PAProcessDesignerFormPlugin_1", "fi-pa-formplugin"));
            return null;
        }

        // 2. 是否含有结束节点
        List<TaskNode> endNodes = allNodes.stream()
                .filter(node -> TaskNodeTypeEnum.getEnumByCode(node.getNodeType()) == TaskNodeTypeEnum.END)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(endNodes)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请添加“结束”节点。",
                    "PAProcessDesignerFormPlugin_2", "fi-pa-formplugin"));
            return null;
        }

        // With two end nodes, both are marked, not just the extra one.
        if (endNodes.size() > 1) {
            // 多余一个结束节点，进行高亮显示
            for (TaskNode endNode : endNodes) {
                highLightInfo.addNodeHighLightMessage(endNode.getNodeId(), ResManager.loadKDString("只允许添加一个结束节点。",
                        "PAProcessDesignerFormPlugin_3", "fi-pa-formplugin"));
                highLightInfo.setNodeHighLight(endNode.getNodeId(), true);
            }
        }

        // 3. 是否包含 不存在入口连线的
        List<TaskNode> lackInRelationNodes = allNodes.stream()
                .filter(node -> TaskNodeTypeEnum.getEnumByCode(node.getNodeType()) != TaskNodeTypeEnum.START)
                .filter(node -> CollectionUtils.isEmpty(node.getPreviousNodes()))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(lackInRelationNodes)) {
            for (TaskNode lackInRelationNode : lackInRelationNodes) {
                highLightInfo.addNodeHighLightMessage(lackInRelationNode.getNodeId(), ResManager.loadKDString("缺少入口线。",
                        "PAProcessDesignerFormPlugin_4", "fi-pa-formplugin"));
                highLightInfo.setNodeHighLight(lackInRelationNode.getNodeId(), true);
            }
        }

        // 是否包含不存在出口连线的
        List<TaskNode> lackOutRelationNodes = allNodes.stream()
                .filter(node -> TaskNodeTypeEnum.getEnumByCode(node.getNodeType()) != TaskNodeTypeEnum.END)
                .filter(node -> CollectionUtils.isEmpty(node.getNextNodes()))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(lackOutRelationNodes)) {
            for (TaskNode lackOutRelationNode : lackOutRelationNodes) {
                highLightInfo.addNodeHighLightMessage(lackOutRelationNode.getNodeId(), ResManager.loadKDString("缺少出口线。",
                        "PAProcessDesignerFormPlugin_5", "fi-pa-formplugin"));
                highLightInfo.setNodeHighLight(lackOutRelationNode.getNodeId(), true);
            }
        }

        // 4 是否包含并行执行的节点
        DynamicObjectCollection relationEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("relationentryentity");
        for (TaskNode node : allNodes) {
            String nodeId = node.getNodeId();
            // 验证节点的前置 或者后置是否有多余一条
            // 标记是否已经处理节点的并行限制错误
            boolean nodeHighLight = false;
            // 是否存在前置节点,并且前置节点的数量大于1
            if (!CollectionUtils.isEmpty(node.getPreviousNodes()) && node.getPreviousNodes().size() > 1) {
                relationEntryEntity.stream().filter(entry -> nodeId.equals(entry.getString("targetnodeid")))
                        .map(entry -> entry.getString("relationid"))
                        .forEach(relationId -> highLightInfo.setRelationHighLight(relationId, true));
                nodeHighLight = true;
            }
            // 是否存在后置节点,并且后置节点的数量大于1
            if (!CollectionUtils.isEmpty(node.getNextNodes()) && node.getNextNodes().size() > 1) {
                relationEntryEntity.stream().filter(entry -> nodeId.equals(entry.getString("sourcenodeid")))
                        .map(entry -> entry.getString("relationid"))
                        .forEach(relationId -> highLightInfo.setRelationHighLight(relationId, true));
                nodeHighLight = true;
            }
            if (nodeHighLight) {
                highLightInfo.addNodeHighLightMessage(nodeId, ResManager.loadKDString("不允许存在并行执行的节点。",
                        "PAProcessDesignerFormPlugin_6", "fi-pa-formplugin"));
                highLightInfo.setNodeHighLight(nodeId, true);
            }
        }

        // 5.是否已创建数据表
        Map<String, Long> varMap = new HashMap<>(2);
        for (TaskNode node : allNodes) {
            String nodeId = node.getNodeId();
            TaskNodeTypeEnum taskNodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(node.getNodeType());
            switch (taskNodeTypeEnum) {
                case DATA_FETCH: // 取数
                    varMap.put(nodeId, ((DataFetchTaskNode) node).getAnaModelId());
                    break;
                case BUSINESS_RULE: // 业务规则
                    varMap.put(nodeId, ((BusinessRuleTaskNode) node).getAnaModelId());
                    break;
                case RULE_GROUP:
                    varMap.put(nodeId, ((RuleGroupTaskNode)node).getAnaModelId());
                    break;
                case DATA_CHECK:
                    varMap.put(nodeId, ((DataCheckTaskNode)node).getAnaModelId());
                    break;
                default:
            }
        }

        if (!CollectionUtils.isEmpty(varMap)) {
            // 加载分析模型
            Map<Object, DynamicObject> analysisModelMap = BusinessDataServiceHelper.loadFromCache(varMap.values().toArray(),
                    "pa_analysismodel");
            // 验证模型表是否已经创建
            for (Map.Entry<String, Long> entry : varMap.entrySet()) {
                String nodeId = entry.getKey();
                Long anaModel = entry.getValue();
                DynamicObject analysisModel = analysisModelMap.get(anaModel);
                if (analysisModel == null) {
                    // A node pointing to a model that no longer exists aborts the whole check with
                    // an exception instead of a highlight; processCheck catches it and rethrows
                    // it.
                    throw new KDBizException(String.format("[PAProcessDesignerFormPlugin#checkNodeValidation : anaModel is not exist], anaModelId = %s", anaModel));
                }
                AnalysisModelTable modelTable = new AnalysisModelTable(analysisModel);
                // A missing data table is reported on the node as a highlight with a message and
                // does not stop the check.
                if (!modelTable.isTableCreated()) {
                    // 如果数据表未创建成功，在前端进行高亮显示警告颜色
                    highLightInfo.addNodeHighLightMessage(nodeId, ResManager.loadKDString("分析模型未创建数据表。",
                            "PAProcessDesignerFormPlugin_7", "fi-pa-formplugin"));
                    highLightInfo.setNodeHighLight(nodeId, true);
                }
            }
        }
        return highLightInfo;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        try {
            // 处理customcontrol发送的事件
            ProcessNodeDesigner processNodeDesigner = ProcessNodeDesigner.build(this.getView(), CUSTOM_CONTROL);
            processNodeDesigner.executeActionEvent(e.getEventArgs());
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Only the notice-user field gets a close callback, with the action id "noticeuser" that
        // closedCallBack looks for.
        if ("noticeuser".equals(fieldKey)) {
            evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "noticeuser"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        try {
            // 获取回调的标志
            String actionId = closedCallBackEvent.getActionId();
            if ("noticeuser".equals(actionId)) {
                // 设置通知人
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    // More than 20 selected users are refused with a tip and leave the field
                    // unchanged; exactly 20 are accepted. A null return, for example when the
                    // dialog is cancelled, does nothing.
                    if (returnData.size() > 20) {
                        this.getView().showTipNotification(ResManager.loadKDString("最多选择20个用户。",
                                "PAProcessDesignerFormPlugin_9", "fi-pa-formplugin"));
                    } else {
                        // Writes the selected primary keys as an array into the multi-select
                        // field, replacing its earlier contents.
                        this.getModel().setValue("noticeuser",
                                returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
                        this.getView().updateView("noticeuser");
                    }
                }
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    // 发送信息到前端
    public void sendRequestToFront(FrontEventRequest... frontEventRequests) {
        // Requests travel under the key "request" in one call, in array order; afterDoOperation
        // answers the control under "result" instead.
        Map<String, Object> returnData = new LinkedHashMap<>(1);
        returnData.put("request", frontEventRequests);
        ProcessNodeDesigner.build(this.getView(), CUSTOM_CONTROL).returnData(returnData);
    }
}
