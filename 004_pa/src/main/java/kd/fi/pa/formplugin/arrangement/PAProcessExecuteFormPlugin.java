/*
 * A modal form plugin that lets a user run a task flow manually for chosen periods and,
 * optionally, chosen organizations. The static open method passes the process id to the form as a
 * string custom parameter named "processId", and getCurrentProcessDy and executeProcess read it
 * back. Clicking btnok first runs checkBeforeExecute in beforeClick, which cancels the click on
 * any failed check; otherwise click calls executeProcess, which starts a
 * TaskScheduleStartExecutor. If periods were already executed successfully, a confirm box is
 * shown, and a Yes result runs executeProcess through confirmCallBack.
 */
package kd.fi.pa.formplugin.arrangement;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrange.enums.ExecuteTypeEnum;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.task.TaskScheduleStartExecutor;
import kd.fi.pa.arrangement.builder.ProcessModelBuilder;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.helper.ProcessDesignerDataHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 任务流执行插件
 */
public class PAProcessExecuteFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only in beforeClick, to log the stack trace of a failed pre-execution check.
     */
    private static final Log logger = LogFactory.getLog(PAProcessExecuteFormPlugin.class);

    /**
     * Registers this plugin as the before-F7 listener of the mulperiod and executeorg fields, so
     * beforeF7Select can filter their lookup lists. It also registers the btnok click listener
     * that drives beforeClick and click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit mulPeriodEdit = this.getControl("mulperiod");
        mulPeriodEdit.addBeforeF7SelectListener(this);
        // 组织
        BasedataEdit executeOrg = this.getControl("executeorg");
        executeOrg.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");
    }

    /**
     * Cancelling the event when checkBeforeExecute returns false keeps click from calling
     * executeProcess. Any exception, including the KDBizException from getCurrentProcessDy when
     * the process is missing, is logged and rethrown as a KDBizException carrying the same
     * message.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Button) evt.getSource()).getKey();
        try {
            if ("btnok".equals(key)) {
                if (!checkBeforeExecute(this.getCurrentProcessDy())) {
                    evt.setCancel(true);
                }
            }
        } catch (Exception exception) {
            logger.info("[FI-PA-PAProcessExecuteFormPlugin] btnok:" + Arrays.toString(exception.getStackTrace()));
            throw new KDBizException(exception.getMessage());
        }
    }


    /**
     * Runs its checks in a fixed order and stops at the first failure, showing a message and
     * returning false. Returns true only when every check passes. The last check also returns
     * false when earlier runs succeeded, but it opens a confirm box whose callback can still start
     * execution.
     */
    private boolean checkBeforeExecute(DynamicObject currentProcessDy) {
        if (currentProcessDy == null) {
            return false;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object mulPeriod = model.getValue("mulPeriod");
        // Both a null value and an empty multi-select collection count as no execution period.
        if (mulPeriod == null || (mulPeriod instanceof MulBasedataDynamicObjectCollection
                && ((MulBasedataDynamicObjectCollection) mulPeriod).isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("请按要求填写“执行期间”。", "PAProcessExecuteFormPlugin_2",
                    "fi-pa-formplugin", new Object[0]));
            return false;
        }
        // 执行组织
        Object asConfigured = model.getValue("asconfigured");
        // Only an explicit FALSE demands chosen organizations. Null or TRUE means running as
        // configured, which matches the flag that executeProcess passes to the executor.
        if (Boolean.FALSE.equals(asConfigured)) {
            DynamicObjectCollection executeOrg = (DynamicObjectCollection) model.getValue("executeorg");
            if (CollectionUtils.isEmpty(executeOrg)) {
                // 请选择执行组织。
                view.showTipNotification(ResManager.loadKDString("请选择执行组织。", "PAProcessExecuteFormPlugin_12",
                        "fi-pa-formplugin", new Object[0]));
                return false;
            }
        }
        assert mulPeriod instanceof MulBasedataDynamicObjectCollection;
        // Each multi-select row holds the selected period id under fbasedataid.id.
        List<Long> periodList = ((MulBasedataDynamicObjectCollection) mulPeriod).stream()
                .map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toList());
        // 校验执行状态
        Map<Object, DynamicObject> instanceMap =
                BusinessDataServiceHelper.loadFromCache("pa_processinstance", "period", new QFilter[]{
                        new QFilter("process", "=", Long.valueOf(currentProcessDy.getLong("id")))
                                .and("period", "in", periodList)
                                .and("executestate", "in", new String[]{ExecuteStateEnum.EXECUTING.getCode(),
                                        ExecuteStateEnum.UN_EXECUTING.getCode(), ExecuteStateEnum.PENDING.getCode(), ExecuteStateEnum.STOPPING.getCode()})},
                        "period");
        // Any instance of this process in a selected period that is in an executing, waiting,
        // pending or stopping state blocks the run. Period names are made distinct, so two such
        // instances in the same period list that period once, joined with "、".
        if (!instanceMap.isEmpty()) {
            List<String> periodNames = instanceMap.values().stream().map(x -> x.getString("period.name")).distinct()
                    .collect(Collectors.toList());
            view.showTipNotification(String.format(
                    ResManager.loadKDString("所选的任务流在%s中已有“待执行/执行中/暂挂/终止中”的任务流实例。",
                            "PAProcessExecuteFormPlugin_13", "fi-pa-formplugin", new Object[0]),
                    String.join("、", periodNames)));
            return false;
        }
        // The task nodes of the built process model are walked by getAllAnalysisModel to find
        // every analysis model that the flow touches.
        ProcessModel processModel = ProcessModelBuilder.getInstance().build(currentProcessDy.getLong("id"));
        // 判断分析模型数据表是否创建
        Map<Object, DynamicObject> allAnalysisModel = this.getAllAnalysisModel(processModel.getTaskNode());
        if (allAnalysisModel == null || allAnalysisModel.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选任务流关联的分析模型为空。",
                    "PAProcessExecuteFormPlugin_5", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        // Collects the numbers of analysis models whose data table is not created yet. The set
        // removes duplicate numbers.
        Set<String> modelNumbers = new HashSet<>(allAnalysisModel.size());
        for (Map.Entry<Object, DynamicObject> entry : allAnalysisModel.entrySet()) {
            AnalysisModelTable modelTable = new AnalysisModelTable(entry.getValue());
            if (!modelTable.isTableCreated()) {
                modelNumbers.add(entry.getValue().getString("number"));
            }
        }
        if (!modelNumbers.isEmpty()) {
            StringBuilder tips = new StringBuilder();
            for (String number : modelNumbers) {
                tips.append(ResManager.loadKDString("分析模型:", "PAProcessExecuteFormPlugin_6",
                        "fi-pa-formplugin", new Object[0])).append(number).append("、");
            }
            view.showMessage(ResManager.loadKDString("以下任务流里的分析模型未创建数据表，请先创建数据表。",
                    "PAProcessExecuteFormPlugin_7", "fi-pa-formplugin", new Object[0]),
                    tips.substring(0, tips.length() - 1), MessageTypes.Default);
            return false;
        }

        // 判断锁定状态
        Set<String> lockNumberSet = new HashSet<>(allAnalysisModel.size());
        // Only models with a non-empty tablenumber are checked for a lock, and the map is keyed by
        // model id so the number can be looked up again.
        Map<Long, String> tableNumberMap = allAnalysisModel.values().stream().filter(dyn -> StringUtils.isNotEmpty(dyn.getString("tablenumber"))).collect(
                Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("tablenumber"))
        );
        for (Map.Entry<Long, String> entry : tableNumberMap.entrySet()) {
            ModelTaskLock modelTaskLock = ModelTaskLock.create(entry.getKey(), "");
            // A model that already holds a lock is reported. The message text treats this as a
            // task already running on that model.
            if (modelTaskLock.existsLock()) {
                lockNumberSet.add(allAnalysisModel.get(entry.getKey()).getString("number"));
            }
        }
        if (!lockNumberSet.isEmpty()) {
            StringBuilder tips = new StringBuilder();
            for (String number : lockNumberSet) {
                tips.append(ResManager.loadKDString("分析模型:", "PAProcessExecuteFormPlugin_6",
                        "fi-pa-formplugin", new Object[0])).append(number).append("、");
            }
            view.showMessage(ResManager.loadKDString("以下任务流里的分析模型已有执行中的任务，无法执行任务流，请稍后再试。",
                    "PAProcessExecuteFormPlugin_8", "fi-pa-formplugin", new Object[0]),
                    tips.substring(0, tips.length() - 1), MessageTypes.Default);
            return false;
        }

        // 校验分析模型是否被禁用
        boolean disableModel = allAnalysisModel.values().stream().anyMatch(x -> "0".equals(x.getString("enable")));
        if (disableModel) {
            // 所选任务流里的分析模型被禁用。
            view.showMessage(ResManager.loadKDString("所选任务流里的分析模型被禁用，无法执行任务流。",
                    "PAProcessExecuteFormPlugin_9", "fi-pa-formplugin", new Object[0]));
            return false;
        }

        // 如果计算期间大于1，且存在计算型度量，则期间必须是连续的期间
        boolean existsCalculate = allAnalysisModel.values().stream().flatMap(x -> x.getDynamicObjectCollection("measure_entry").stream())
                .anyMatch(x -> "2".equals(x.getString("measure.measuretype")));
        // The continuity check only applies when more than one period is chosen, some model has a
        // measure of type "2", and the process has a period type.
        if (periodList.size() > 1 && existsCalculate && currentProcessDy.get("periodtype") != null) {
            // After sorting the ids ascending, the smallest id is taken as the start period and
            // the largest as the end period.
            Collections.sort(periodList);
            Long period = periodList.get(0);
            Long endPeriod = periodList.get(periodList.size() - 1);
            QFilter periodFilter = new QFilter("periodtype", "=", currentProcessDy.getLong("periodtype_id"));
            // Loads every period of the process's period type, with "number" passed as the order
            // argument.
            Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period", "id",
                    new QFilter[]{periodFilter}, "number");
            int startIndex = 0;
            int endIndex = 0;
            int index = 0;
            // Records the positions of the start and end ids while iterating the loaded keys. An
            // id that is not found leaves its index at 0.
            for(Object periodId: periodMap.keySet()) {
                if(period.equals(periodId)) {
                    startIndex = index;
                }
                if(endPeriod.equals(periodId)) {
                    endIndex = index;
                }
                index++;
            }
            // The selection counts as continuous only if the span between the two positions holds
            // exactly as many periods as were chosen. For example, positions 3, 4 and 6 give
            // 6-3+1=4, which is not 3, so the selection is rejected.
            if(endIndex - startIndex + 1 != periodList.size()) {
                view.showMessage(ResManager.loadKDString("因涉及到计算型度量的计算，所选的期间必须为连续的期间。",
                        "PAProcessExecuteFormPlugin_14", "fi-pa-formplugin", new Object[0]));
                return false;
            }
        }

        // 当执行期间已经成功执行过，则提示是否继续执行
        Map<Object, DynamicObject> successInstanceMap =
                BusinessDataServiceHelper.loadFromCache("pa_processinstance", "period", new QFilter[]{
                        new QFilter("process", "=", Long.valueOf(currentProcessDy.getLong("id")))
                                .and("period", "in", periodList)
                                .and("executestate", "=", ExecuteStateEnum.EXECUTE_SUCCESS.getCode())},
                        "period");
        if (!successInstanceMap.isEmpty()) {
            List<String> successPeriodNames = successInstanceMap.values().stream()
                    .map(x -> x.getString("period.name")).distinct()
                    .collect(Collectors.toList());
            // The callback id "processExec" is what confirmCallBack matches before it calls
            // executeProcess.
            view.showConfirm(String.format(ResManager.loadKDString("所选的任务流在%s中已执行过，请确认是否要继续执行。",
                    "PAProcessExecuteFormPlugin_10", "fi-pa-formplugin", new Object[0]), String.join("、", successPeriodNames)),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("processExec", this));
            return false;
        }

        return true;
    }

    /**
     * Returns an empty map for a null node. Otherwise it gathers the analysis model id of every
     * data-fetch, business-rule, rule-group and data-check node among the nodes returned by
     * getAllNodesOfNext, and ignores the other node types. The set loads a model shared by several
     * nodes only once.
     */
    private Map<Object, DynamicObject> getAllAnalysisModel(TaskNode taskNode) {
        if (taskNode == null) {
            return Collections.emptyMap();
        }
        List<TaskNode> allNodesOfNext = taskNode.getAllNodesOfNext();
        Set<Long> analysisModelId = new HashSet<>(10);
        for (TaskNode node : allNodesOfNext) {
            TaskNodeTypeEnum nodeType = TaskNodeTypeEnum.getEnumByCode(node.getNodeType());
            switch (nodeType) {
                case DATA_FETCH:
                    DataFetchTaskNode dataFetchTaskNode = (DataFetchTaskNode) node;
                    analysisModelId.add(dataFetchTaskNode.getAnaModelId());
                    break;
                case BUSINESS_RULE:
                    BusinessRuleTaskNode ruleTaskNode = (BusinessRuleTaskNode) node;
                    analysisModelId.add(ruleTaskNode.getAnaModelId());
                    break;
                case RULE_GROUP:
                    RuleGroupTaskNode ruleGroupTaskNode = (RuleGroupTaskNode) node;
                    analysisModelId.add(ruleGroupTaskNode.getAnaModelId());
                    break;
                case DATA_CHECK:
                    DataCheckTaskNode checkTaskNode = (DataCheckTaskNode) node;
                    analysisModelId.add(checkTaskNode.getAnaModelId());
                    break;
                default:
                    break;
            }
        }
        // The result is keyed by model id, and the lock check relies on that when it looks up
        // model numbers.
        return BusinessDataServiceHelper.loadFromCache(analysisModelId.toArray(), "pa_analysismodel");
    }

    /**
     * Reached for btnok only when beforeClick did not cancel the event. Exceptions are rethrown as
     * KDBizException with the original message.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Button) evt.getSource()).getKey();
        try {
            if ("btnok".equals(itemKey)) {
                this.executeProcess();
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Called from click and from confirmCallBack. It repeats the period, process id and
     * organization checks itself before starting the executor.
     */
    private void executeProcess() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object processId = formShowParameter.getCustomParams().get("processId");
        IDataModel model = this.getModel();
        Object mulPeriod = model.getValue("mulPeriod");
        if (mulPeriod == null || (mulPeriod instanceof MulBasedataDynamicObjectCollection
                && ((MulBasedataDynamicObjectCollection) mulPeriod).isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("请按要求填写“执行期间”。", "PAProcessExecuteFormPlugin_2",
                    "fi-pa-formplugin", new Object[0]));
            return;
        }
        if (processId == null) {
            view.showTipNotification(ResManager.loadKDString("任务流设计ID为空。", "PAProcessExecuteFormPlugin_3",
                    "fi-pa-formplugin", new Object[0]));
            return;
        }
        // Stays null unless asconfigured is explicitly FALSE. In that case it holds the ids read
        // from each row's fbasedataid_id.
        List<Long> orgIds = null;
        Object asConfigured = model.getValue("asconfigured");
        if (Boolean.FALSE.equals(asConfigured)) {
            DynamicObjectCollection executeOrg = (DynamicObjectCollection) model.getValue("executeorg");
            if (CollectionUtils.isEmpty(executeOrg)) {
                // 请选择执行组织。
                view.showTipNotification(ResManager.loadKDString("请选择执行组织。", "PAProcessExecuteFormPlugin_12",
                        "fi-pa-formplugin", new Object[0]));
                return;
            }
            orgIds = executeOrg.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
        }

        assert mulPeriod instanceof MulBasedataDynamicObjectCollection;
        List<Long> periodList = ((MulBasedataDynamicObjectCollection) mulPeriod).stream()
                .map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toList());
        TaskScheduleStartExecutor executor = new TaskScheduleStartExecutor(Long.valueOf(processId.toString()),
                periodList, ExecuteTypeEnum.MANUAL, orgIds, asConfigured == null || (Boolean) asConfigured);
        boolean exec = executor.exec();
        IFormView parentView = this.getView().getParentView();
        // On success the notification goes to the parent view, the parent's actions are sent so it
        // appears there, and this modal form closes. On failure the form stays open after the same
        // send.
        if (exec) {
            parentView.showSuccessNotification(ResManager.loadKDString("执行成功。",
                    "PAProcessExecuteFormPlugin_1", "fi-pa-formplugin", new Object[0]));
            this.getView().sendFormAction(parentView);
            this.getView().close();
        } else {
            parentView.showErrorNotification(ResManager.loadKDString("执行失败。",
                    "PAProcessExecuteFormPlugin_11", "fi-pa-formplugin", new Object[0]));
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Parses the string custom parameter set by open. A missing parameter makes Long.valueOf throw
     * a NumberFormatException. An unknown id raises a KDBizException, so callers never receive
     * null from this method.
     */
    private DynamicObject getCurrentProcessDy() {
        Long processId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("processId"));
        DynamicObject processDy = ProcessDesignerDataHelper.getProcessDyById(processId);
        if (processDy == null) {
            throw new KDBizException(String.format("currentProcess is not exist, process : %s", processId));
        }
        return ProcessDesignerDataHelper.getProcessDyById(processId);
    }

    /**
     * Rejects a null or non-positive id before opening. The id is stored as a string, which
     * getCurrentProcessDy expects when it parses it back.
     */
    public static void open(IFormView view, Long processId) {
        if (processId == null || processId <= 0) {
            throw new KDBizException("processId is illegal...");
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_processexecute");
        formShowParameter.setCaption(
                ResManager.loadKDString("执行", "PAProcessExecuteFormPlugin_0", "macc-faf-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("processId", processId.toString());
        view.showForm(formShowParameter);
    }

    /**
     * Starts execution only for the "processExec" confirm raised in checkBeforeExecute, and only
     * when the result is Yes. Any other answer leaves the form open with nothing run.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (kd.bos.dataentity.utils.StringUtils.equals("processExec", callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.executeProcess();
        }
    }

    /**
     * Period lookups are limited to the process's period type when it has one and are unfiltered
     * otherwise. Organization lookups are limited to the ids that ProcessDataHelper.retainOrgIds
     * returns for the process.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("mulperiod".equals(key)) {
            DynamicObject currentProcessDy = this.getCurrentProcessDy();
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            if (currentProcessDy != null && currentProcessDy.get("periodtype") != null) {
                QFilter periodFilter = new QFilter("periodtype", "=", currentProcessDy.getLong("periodtype_id"));
                listFilterParameter.setFilter(periodFilter);
            }
        } else if ("executeorg".equals(key)) {
            DynamicObject currentProcessDy = this.getCurrentProcessDy();
            List<Long> retainOrgIds = ProcessDataHelper.retainOrgIds(currentProcessDy);
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.setFilter(new QFilter("id", "in", retainOrgIds));
        }
    }

    /**
     * Only the first entry of the change set is read. Setting asconfigured to false clears
     * executeorg, so any previously chosen organizations are discarded and must be picked again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        IDataModel model = this.getModel();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("asconfigured".equals(property) && Boolean.FALSE.equals(newValue)) {
            model.setValue("executeorg", null);
        }
    }
}
