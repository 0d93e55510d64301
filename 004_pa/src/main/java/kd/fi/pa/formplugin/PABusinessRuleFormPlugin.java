/*
 * Drives the business rule edit form: a header with analysis system, analysis model, period range
 * and an account filter, plus a step grid where each step opens its own derivation, share or
 * generate rule form inside a tab page. Clicking a step row first saves the child page of the
 * previously selected step, whose index is kept in the page cache under pageCacheOldRowIdx, then
 * loads the clicked step's card fields into the header and opens its child page. Save and submit
 * save every open child page through saveModel before the main record is saved. Ids of rules
 * created during the session are collected in the page cache under
 * pageCacheNewAddedDerivationShare and deleted after save or on close, unless a saved step still
 * references them. Yes/No confirmations carry their context through callback ids and custom values
 * that confirmCallBack decodes.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mservice.form.FormService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * 业务规则表单插件
 */
public class PABusinessRuleFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /** logger对象 */
    private static final Log logger = LogFactory.getLog(PABusinessRuleFormPlugin.class);

    /**
     * 默认过滤条件-启用
     */
    private static final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

    /**
     * Static, so one set is shared by every instance of this plugin. This file only hands it to
     * FormPluginUtil.setItemClassTypeEntityId, which decides what goes into it.
     */
    private static final Set<String> baseEntityIdSet = new HashSet<>(16);

    /**
     * 画面显示时初始化监听器。
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 增加对控件的点击监听
        addClickListeners("vectorapmoveup", "vectorapmovedown", "accfilterclick");
        // Row clicks on the step grid go to entryRowClick, which saves the previous step's child
        // page and opens the clicked step's page.
        EntryGrid stepEntry = getView().getControl("stepentry");
        stepEntry.addRowClickListener(this);
        // 初始化F7过滤条件
        initF7();
    }

    /**
     * Registers the F7 pickers. The analysis model picker is filtered to models of the chosen
     * analysis system that also pass PARuleHelper's period filter. Both period pickers share
     * periodF7Filter, which only blocks opening; the period list itself is narrowed by the QFilter
     * that setPeriodBaseEntityId puts on those controls.
     */
    private void initF7() {
        IDataModel model = getModel();
        IFormView view = getView();

        Object analysisSystem = model.getValue("analysissystem");
        BasedataEdit analysisModelF7 =  getControl("analysismodel");
        analysisModelF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Cancelling the event stops the picker from opening, so no unfiltered model list is
            // ever shown.
            if (analysisSystem == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择分析体系。", "PABusinessRuleFormPlugin_0",
                        "fi-pa-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Matches the analysis_system field of the models against the id of the chosen system
            // object.
            QFilter qFilter = new QFilter("analysis_system", QCP.equals, ((DynamicObject) analysisSystem).get("id"));
            qFilter.and(PARuleHelper.getAnalysisPeriodFilter());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

        BasedataEdit startPeriodF7 =  getControl("startperiod");
        BasedataEdit endPeriodF7 =  getControl("endperiod");
        startPeriodF7.addBeforeF7SelectListener(
                beforeF7SelectEvent -> periodF7Filter(model, view, beforeF7SelectEvent));
        endPeriodF7.addBeforeF7SelectListener(
                beforeF7SelectEvent -> periodF7Filter(model, view, beforeF7SelectEvent));
    }

    /**
     * 周期过滤
     *
     * @param model
     * @param view
     * @param beforeF7SelectEvent
     */
    private void periodF7Filter(IDataModel model, IFormView view, BeforeF7SelectEvent beforeF7SelectEvent) {
        // 未选择分析模型，则不加载期间
        DynamicObject anaModel = (DynamicObject) model.getValue("analysismodel");
        // With no analysis model there is no period base entity to pick from, so the picker is
        // cancelled after a tip.
        if (anaModel == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择分析模型。", "PABusinessRuleFormPlugin_1",
                    "fi-pa-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        }
    }

    /**
     * For a new record the defaults are applied here. beforeBindData applies the same defaults
     * again for the ADDNEW status.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = getView();
        IDataModel model = getModel();
        OperationStatus status = view.getFormShowParameter().getStatus();

        if (OperationStatus.ADDNEW.equals(status)) {
            processDefaultData(model, view);
        }
    }

    /**
     * 处理默认组织、系统、模型、周期类型
     *
     * @param model
     * @param view
     */
    private void processDefaultData(IDataModel model, IFormView view) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();

        // 处理默认组织
        Object orgId = customParams.get("customParamOrgId");
        // The org id comes in as a custom parameter and is parsed as a long, for example "100001"
        // becomes 100001L. With no parameter, null is written to all three org fields. A
        // non-numeric value throws NumberFormatException.
        Long orgIdL = orgId == null ? null : Long.valueOf(Long.parseLong(orgId.toString()));
        // The same org goes to the create, use and org fields, so a new rule starts out owned and
        // used by one org.
        model.setValue("createorg", orgIdL);
        model.setValue("useorg", orgIdL);
        model.setValue("org", orgIdL);

        // Runs before the two calls below because both of them read analysismodel from the model.
        FormPluginUtil.processDefaultSysAndModel(model, view);

        setPeriodBaseEntityId(model, view);

        processDateDim();
    }

    /**
     * New records get their defaults again. Existing records get the period picker filters and,
     * for period base types other than bd_period, period objects reloaded against the right base
     * entity.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = getView();
        IDataModel model = getModel();

        OperationStatus status = view.getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            processDefaultData(model, view);
        } else { // 修改
            // Re-applies the period filter and period base type from the stored analysis model,
            // because control filters are not persisted with the record.
            setPeriodBaseEntityId(model, view);

            // bd_period 期间类型无需重新加载
            String baseEntityId = (String) model.getValue("periodbasetype");
            // When the base type is bd_period the period fields bind directly, so the reload below
            // is skipped. Returning here also skips beginInit and endInit.
            if ("bd_period".equals(baseEntityId)) {
                return;
            }
            // 其他期间类型按基础实体加载起止期间
            model.beginInit();
            // Reloads a period only when a base entity is known and at least one period object is
            // missing. The stored *_id values are resolved through loadSingleFromCache against
            // that base entity.
            if (StringUtils.isNotEmpty(baseEntityId)
                    && (model.getValue("startperiod") == null || model.getValue("endperiod") == null)) {
                Object startPeriodId = model.getValue("startperiod_id");
                if (startPeriodId != null) {
                    model.setValue("startperiod",
                            BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, baseEntityId));
                }

                Object endPeriodId = model.getValue("endperiod_id");
                if (endPeriodId != null) {
                    model.setValue("endperiod",
                            BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, baseEntityId));
                }
            }
            // Closes the init block opened above, so the period values set inside it do not reach
            // propertyChanged.
            model.endInit();
            // Refreshes the base info panel so the reloaded periods appear.
            view.updateView("fs_baseinfo");
        }
    }

    /**
     * 开始、结束周期取模型上的期间类型
     *
     * @param model
     * @param view
     */
    private void setPeriodBaseEntityId(IDataModel model, IFormView view) {
        // Without a model, both periods are cleared and no filter is set. Unlike most writes in
        // this file, these setValue calls are not wrapped in beginInit and endInit.
        DynamicObject anaModel = (DynamicObject) model.getValue("analysismodel");
        if (anaModel == null) {
            model.setValue("startperiod", null);
            model.setValue("endperiod", null);
            return;
        }
        // The literal "1" is passed to both helpers, so the picker filter and the periodbasetype
        // value come from the same model dimension.
        QFilter qFilter = FormPluginUtil.getBaseQFilter(anaModel, "1");
        FormPluginUtil.setItemClassTypeEntityId(baseEntityIdSet, anaModel, "1", "periodbasetype", model, view);

        ItemClassEdit startPeriod = getControl("startperiod");
        ItemClassEdit endPeriod = getControl("endperiod");
        // The start and end pickers get the same filter, so both periods are chosen from one base
        // entity.
        startPeriod.setQFilter(qFilter);
        endPeriod.setQFilter(qFilter);
    }

    /**
     * Marks copied steps, locks the number on existing records and shows step operations only when
     * status is "A". It also renders the filter description, labels the cards, selects a step and
     * applies the period dimension and cross-org rules.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        IDataModel model = getModel();
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            Object isCopy = view.getFormShowParameter().getCustomParams().get("iscopy");
            // A copy opens as a new record. Setting copystatus to "1" on every step makes
            // showModelDetail pass the rule id as copydataid instead of opening it by primary key.
            // It also makes saveModel mark the step's rule as newly added when it is first saved.
            if (isCopy != null && (boolean) isCopy) {
                int cnt = model.getEntryRowCount("stepentry");
                for (int i = 0; i < cnt; i++) {
                    model.setValue("copystatus", "1", i);
                }
            }
        } else {
            // Existing records keep their number. stepopflex, which holds the step operations, is
            // hidden unless status is "A"; saveModel likewise saves nothing outside status "A".
            view.setEnable(Boolean.FALSE, new String[] {"number"});
            if (!"A".equals(model.getValue("status"))) {
                view.setVisible(Boolean.FALSE, new String[] {"stepopflex"});
            }
        }

        // 取值条件描述样式赋值
        String filterJson = (String) model.getValue("accountfilter_tag");
        // Only the JSON is stored in accountfilter_tag, so the readable text for accfilterclick is
        // rebuilt from it each time the form is bound.
        if (StringUtils.isNotEmpty(filterJson)) {
            model.setValue("accfilterclick", getFilterDesc(filterJson));
        }
        view.updateView("fs_baseinfo");

        // Passing true also hides the three rule model fields on the header.
        initCardEntry(model, view, true);
        // The marker is consumed by the next entryRowClick, which then clears the data-changed
        // flag. Selecting the default step on open therefore does not make the record look edited.
        view.getPageCache().put("pageCacheAfterBindData", "mark");
        // Picks the step to show first, either the one passed by the caller or the model's current
        // row.
        selectDefaultStepEntry();

        // Applies the period visibility and handle type items of the bound analysis model. The
        // no-argument overload is not used here because the model object is already at hand.
        processDateDim((DynamicObject) model.getValue("analysismodel"));

        // Shows or hides the cross-org field to match the handle type currently on the header.
        showCrossOrg();
    }

    /**
     * Selects a step row. The cached old row index is dropped first so that the next entryRowClick
     * does not save a previous step's page against a stale row.
     */
    private void selectDefaultStepEntry() {
        getView().getPageCache().remove("pageCacheOldRowIdx");
        EntryGrid stepEntry = getControl("stepentry");
        // 打开时可能传入的步骤序号
        String stepIndex = (String) getView().getFormShowParameter().getCustomParam("stepIndex");
        if (StringUtils.isNotBlank(stepIndex)) {
            // stepIndex is a zero-based row index passed as a string when the form is opened. A
            // non-numeric value throws NumberFormatException.
            stepEntry.selectRows(Integer.parseInt(stepIndex));
        } else {
            int rowIndex = getModel().getEntryCurrentRowIndex("stepentry");
            stepEntry.selectRows(rowIndex);
        }
    }

    /**
     * Handles header field changes. Changes that would discard step data ask for confirmation
     * first and finish in confirmCallBack. Any exception is rethrown through
     * PluginExceptionHelper.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        String propertyName = args.getProperty().getName();
        // Only the first change in the set is handled, so one field change is treated as one
        // value.
        ChangeData changeData = args.getChangeSet()[0];

        Object newValue = changeData.getNewValue();
        // 变更前的值（可能为null）
        Object oldValue = changeData.getOldValue();
        IDataModel model = getModel();
        IFormView view = getView();

        try {
            switch (propertyName) {
                case "startperiod":
                case "endperiod":
                    // Both periods are loaded as bd_period, whatever periodbasetype holds. For
                    // other base types the lookups may return null, and then the range check below
                    // is skipped.
                    Long startPeriodId = (Long) model.getValue("startperiod_id");
                    Long endPeriodId = (Long) model.getValue("endperiod_id");

                    DynamicObject startPeriod =
                            BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, "bd_period");
                    DynamicObject endPeriod =
                            BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "bd_period");
                    try {
                        if (startPeriod != null && endPeriod != null) {
                            // The range is invalid when the start period ends or begins after the
                            // end period. For example, a start of March and an end of January
                            // fails both comparisons, so the start is reset to January.
                            if (startPeriod.getDate("enddate").compareTo(endPeriod.getDate("enddate")) > 0
                                    || startPeriod.getDate("begindate").compareTo(endPeriod.getDate("begindate")) > 0) {
                                // The correction is made inside beginInit so that writing
                                // startperiod does not re-enter this case.
                                model.beginInit();
                                view.showTipNotification(ResManager.loadKDString("结束期间必须大于等于起始期间。",
                                        "PABusinessRuleFormPlugin_2", "fi-pa-formplugin", new Object[0]));
                                // Collapses the range to the end period rather than clearing the
                                // start.
                                model.setValue("startperiod", endPeriod.get("id"));
                                model.endInit();
                                view.updateView("fs_baseinfo");
                            }
                        }
                    } catch (Exception ex) {
                        // A failure in the range check is only logged, so editing of the period
                        // fields continues.
                        logger.error("[FI-PA] BusinessRule Process Error!", ex);
                    }
                    break;
                // Keeps the grid's cardstepname for the edited step in line with the header
                // stepname. The cached old row is used when present, because that is the step
                // whose card the header is showing.
                case "stepname":
                    // 根据步骤名称联动更新卡片结果
                    String curIdxStr = view.getPageCache().get("pageCacheOldRowIdx");
                    int curIdx = StringUtils.isNotEmpty(curIdxStr) ? Integer.parseInt(curIdxStr)
                            : model.getEntryCurrentRowIndex("stepentry");
                    model.setValue("cardstepname", newValue, curIdx);
                    view.updateView("detailflex");
                    break;
                // Changing the type of a step that already had one asks first, because
                // handleTypeChanged discards the step's rule. The old value is passed as the
                // custom value so that a No answer can restore it.
                case "handletype":
                    // 步骤类型联动
                    if (StringUtils.isNotEmpty((String) oldValue)) {
                        view.showConfirm(ResManager.loadKDString("切换类型会清空当前卡片已设置的信息，是否继续？",
                                "PABusinessRuleFormPlugin_3", "fi-pa-formplugin", new Object[0]), null,
                                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("confirmCallbackHandleType", this), null,
                                oldValue.toString());
                        return;
                    }
                    handleTypeChanged(model, view);
                    break;
                case "analysissystem":
                case "analysismodel":
                    // Direct switching is allowed only when there is at most one step and the
                    // first card has neither a type nor a name, so no step data can be lost.
                    // Otherwise a confirmation is shown.
                    int cnt = model.getEntryRowCount("stepentry");
                    // 常规情况，没有步骤就判断类型和名称为空
                    String handleType = (String) model.getValue("cardhandletype", 0);
                    String stepName = (String) model.getValue("cardstepname", 0);
                    if (cnt <= 1 && !StringUtils.isNotEmpty(handleType) && !StringUtils.isNotEmpty(stepName)) {
                        // 切换分析体系，默认带出“分析模型”。这个默认值取分析模型列表过滤出的第一条数据。如果该分析体系下无分析模型，则分析模型字段为空
                        if ("analysissystem".equals(propertyName)) {
                            // Choosing a system picks its first enabled model ordered by number,
                            // then reapplies the period dimension rules for that model.
                            setAnalysisModelDefault(model, view);
                            processDateDim();
                        } else {
                            // The period filter is set before the clears below so that the pickers
                            // already point at the new model's base entity.
                            setPeriodBaseEntityId(model, view);
                            // 分析模型变更的科目条件清空
                            setAccountFilterEmpty((DynamicObject) oldValue, (DynamicObject) newValue, model);

                            // 开始、结束日期清空
                            setPeriodEmpty((DynamicObject) oldValue, (DynamicObject) newValue, model);
                            processDateDim((DynamicObject) newValue);
                        }
                    } else {
                        // 切换模型系统带出提示，若用户确认则清空规则信息，取消则不变
                        view.showConfirm(ResManager.loadKDString("切换分析体系或分析模型会清空规则信息，是否继续？",
                                "PABusinessRuleFormPlugin_4", "fi-pa-formplugin", new Object[0]), null,
                                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("confirmCallbackAnalysis", this), null,
                                propertyName + ',' + (oldValue == null ? "0" : ((DynamicObject) oldValue).get("id")));
                    }
                    break;
                // Period ids belong to the previous base entity, so both periods are cleared when
                // the base type changes.
                case "periodbasetype":
                    // 切换期间类型需要清空起止期间
                    model.beginInit();
                    model.setValue("startperiod", null);
                    model.setValue("endperiod", null);
                    model.endInit();
                    view.updateView("fs_baseinfo");
                    break;
                // A non-empty value is the description text written by this plugin itself, so it
                // is ignored. When the user clears the field, the stored filter JSON is dropped as
                // well.
                case "accfilterclick":
                    // 为空时才清除
                    if (newValue != null && !String.valueOf(newValue).isEmpty()) {
                        break;
                    }
                    model.beginInit();
                    // beginInit keeps this write from triggering any further change handling.
                    model.setValue("accountfilter_tag", null);
                    model.endInit();
                    view.updateView("accountfilter_tag");
                    break;
                // Pushes the new cross-org flag into the current step's child page.
                case "crossorg":
                    setCrossOrg(newValue);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Wraps any failure from the cases above as a business exception for the form.
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 处理日期维度 pa模型日期维度可见性及非空、默认值, 标准模型隐藏
     */
    private void processDateDim() {
        // Reads the current analysis model and does nothing when it is empty, for callers that do
        // not hold the model object.
        Object modelObj = getModel().getValue("analysismodel");
        if (!ObjectUtils.isEmpty(modelObj)) {
            processDateDim((DynamicObject) modelObj);
        }
    }

    /**
     * 处理日期维度 pa模型日期维度可见性及非空, 标准模型隐藏
     * 
     * @return false 日期维度可见
     */
    private boolean processDateDim(DynamicObject newValue) {
        // Returns true when there is no model or the periods are hidden, and false when they are
        // shown and required. The callers in this file ignore the result.
        if (ObjectUtils.isEmpty(newValue)) {
            return true;
        }
        IFormView view = getView();

        BasedataEdit startPeriodEdit = (BasedataEdit) view.getControl("startperiod");
        BasedataEdit endPeriodEdit = (BasedataEdit) view.getControl("endperiod");

        Long analysisModelId = newValue.getLong("id");
        // Reloads the full model through the cache by id, so the dimension data is available even
        // when the field value holds only part of it.
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        // 期间维度
        Dimension periodDim = new AnalysisModelDimension(analysisModelObj).getPeriodDim();
        // The handle type items are filtered by the period dimension type before the visibility
        // branch, so that filtering happens for both kinds of model.
        processHandleType(periodDim.getDimensionType());
        // 标准模型
        if (StringUtils.isNotEmpty(ValidatorTipsUtil.isModelNewVersion(analysisModelId))
                || PADimensionTypeEnum.DATE == periodDim.getDimensionType()) {
            // When ValidatorTipsUtil returns a non-empty result for this model id, or the period
            // dimension type is DATE, the start and end periods and the account filter are hidden
            // and made optional.
            startPeriodEdit.setMustInput(false);
            startPeriodEdit.setMustInput(false);
            endPeriodEdit.setMustInput(false);
            getView().setVisible(false, "startperiod", "endperiod", "accfilterclick");
            return true;

        }

        // Otherwise the three fields are shown and both periods become required.
        view.setVisible(true, "startperiod", "endperiod", "accfilterclick");
        startPeriodEdit.setMustInput(true);
        endPeriodEdit.setMustInput(true);
        return false;
    }

    /**
     * 如果期间的维度为【日期】时，则取值逻辑要禁用：重算（未发送范围） 增量（根据条件更新到最新期间）
     * 
     * @param periodDimType 期间维度类型
     */
    private void processHandleType(PADimensionTypeEnum periodDimType) {
        // 取值逻辑根据期间维度类型过滤
        DynamicProperty handleTypeProp = getModel().getDataEntityType().getProperty("handletype");
        // Rebuilds the combo item list from the property metadata on every call, so only the
        // latest model's period dimension decides visibility. Items other than B and C are always
        // visible.
        if (handleTypeProp instanceof ComboProp) {
            List<ValueMapItem> items = ((ComboProp) handleTypeProp).getComboItems();
            List<ComboItem> comboItems = new ArrayList<>(items.size());
            for (ValueMapItem item : items) {
                // B-重算(未发送范围) C-增量(根据条件更新到最新期间)
                boolean isItemVisible = Boolean.TRUE;
                switch (item.getValue()) {
                    case "B":
                    case "C":
                        // 期间维度是“日期”时为false，此时取值逻辑不可见
                        isItemVisible = periodDimType != PADimensionTypeEnum.DATE;
                        break;
                    default:
                        break;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(item.getName());
                comboItem.setValue(item.getValue());
                comboItem.setItemVisible(isItemVisible);
                comboItems.add(comboItem);
            }
            // Replaces the control's item list, which changes only the visible choices and not any
            // value already stored.
            ComboEdit edit = (ComboEdit) getView().getControl("handletype");
            edit.setComboItems(comboItems);
        }
    }

    /**
     * 设定取值条件字段值为空
     *
     * @param oldAnaModel 原分析模型
     * @param newAnaModel 新的分析模型
     * @param model DataModel
     */
    private void setAccountFilterEmpty(DynamicObject oldAnaModel, DynamicObject newAnaModel, IDataModel model) {
        // The filter is kept only when both models resolve to the same non-empty summary entity
        // number. Switching between two models whose tables map to one entity keeps the filter,
        // while a missing table on either side clears it.
        String oldBaseEntityId = getModelBaseEntityId(oldAnaModel);
        String newBaseEntityId = getModelBaseEntityId(newAnaModel);
        if (StringUtils.isEmpty(oldBaseEntityId) || StringUtils.isEmpty(newBaseEntityId)
                || !Objects.equals(oldBaseEntityId, newBaseEntityId)) {
            // The clear is done inside beginInit so that writing accfilterclick does not run its
            // own change case.
            model.beginInit();
            model.setValue("accfilterclick", null);
            model.setValue("accountfilter_tag", null);
            model.endInit();
            getView().updateView("fs_baseinfo");
        }
    }

    /**
     * Returns the model's summary entity number, or null when the model is empty or its table has
     * not been created yet.
     */
    private String getModelBaseEntityId(DynamicObject newValue) {
        if (ObjectUtils.isEmpty(newValue)) {
            return null;
        }
        AnalysisModelTable modelTable = new AnalysisModelTable(newValue.getLong("id"));
        // 表已创建时返回汇总实体编码
        if (modelTable.isTableCreated()) {
            return modelTable.buildSummaryEntityNum();
        }
        return null;
    }

    /**
     * Applies the same summary entity comparison as setAccountFilterEmpty, and clears the period
     * range when the entities are missing or differ.
     */
    private void setPeriodEmpty(DynamicObject oldAnaModel, DynamicObject newAnaModel, IDataModel model) {
        String oldBaseEntityId = getModelBaseEntityId(oldAnaModel);
        String newBaseEntityId = getModelBaseEntityId(newAnaModel);
        if (StringUtils.isEmpty(oldBaseEntityId) || StringUtils.isEmpty(newBaseEntityId)
                || !Objects.equals(oldBaseEntityId, newBaseEntityId)) {
            model.beginInit();
            model.setValue("startperiod", null);
            model.setValue("endperiod", null);
            model.endInit();
            getView().updateView("fs_baseinfo");
        }
    }

    /**
     *
     * 根据当前分析体系取值到新的分析模型
     *
     * @param model DataModel
     * @param view IFormView
     */
    private void setAnalysisModelDefault(IDataModel model, IFormView view) {
        // The old model is read before it is overwritten, so the filter and period clears can
        // compare the old model with the new one.
        Object oldAnaModel = model.getValue("analysismodel");

        DynamicObject anaSystem = (DynamicObject) model.getValue("analysissystem");
        // With no system chosen the model is cleared. The account filter is then cleared too,
        // because a null new model resolves to no entity.
        if (anaSystem == null) {
            model.beginInit();
            model.setValue("analysismodel", null);
            Object newAnaModel = model.getValue("analysismodel");
            setAccountFilterEmpty((DynamicObject) oldAnaModel, (DynamicObject) newAnaModel, model);
            model.endInit();
            view.updateView("fs_baseinfo");
            return;
        }
        // Takes the first enabled model of the system, ordered by number and limited to one row,
        // that also passes the period filter.
        DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
                new QFilter[] {new QFilter("analysis_system", "=", anaSystem.get("id")).and(enableFilter)
                        .and(PARuleHelper.getAnalysisPeriodFilter())},
                "number", 1);

        // Writes the model inside beginInit so that the analysismodel case of propertyChanged does
        // not run and raise its confirmation.
        model.beginInit();
        if (anaModel == null || anaModel.isEmpty()) {
            model.setValue("analysismodel", null);
        } else {
            // The id is written and the model resolves it to the full object, which is read back
            // in the next step.
            model.setValue("analysismodel", anaModel.get(0).get("id"));
        }

        // Reads back the object the model resolved, so the entity comparisons below work on the
        // new model.
        Object newAnaModel = model.getValue("analysismodel");
        setAccountFilterEmpty((DynamicObject) oldAnaModel, (DynamicObject) newAnaModel, model);
        setPeriodEmpty((DynamicObject) oldAnaModel, (DynamicObject) newAnaModel, model);
        model.endInit();
        // Runs after endInit, because setPeriodBaseEntityId writes periodbasetype and may clear
        // periods itself.
        setPeriodBaseEntityId(model, view);
        view.updateView("fs_baseinfo");

    }

    /**
     * Follows up after operations: refreshes card labels after step edits, cleans up orphaned
     * rules after save, and toggles the step operation panel on submit, unsubmit and unaudit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = getView();
        IDataModel model = getModel();
        try {
            switch (operateKey) {
                // A new step also hides the rule model fields. Moves and deletes only relabel the
                // execution order.
                case "newentry":
                    initCardEntry(model, view, true);
                    break;
                case "moveentryup":
                case "moveentrydown":
                case "deleteentry":
                    initCardEntry(model, view, false);
                    break;
                // Submit hides the step operations and then falls through to the save handling.
                case "submit":
                    view.setVisible(Boolean.FALSE, new String[] {"stepopflex"});
                case "save":
                    // 正常保存后不触发属性改变事件
                    selectDefaultStepEntry();
                    // After a successful save, deletes the rule ids queued during editing that the
                    // saved steps no longer reference.
                    deleteDataByCache(model, view);
                    // Clears the dirty flag so that closing right after a save does not prompt.
                    model.setDataChanged(false);
                    break;
                // Reopening the record for editing shows the step operations again.
                case "unsubmit":
                case "unaudit":
                    view.setVisible(Boolean.TRUE, new String[] {"stepopflex"});
                    selectDefaultStepEntry();
                    model.setDataChanged(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Checks and prepares save, submit and step deletion. save and submit may be cancelled here
     * after a tip or a confirmation has been shown.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = getModel();
        IFormView view = getView();

        switch (operateKey) {
            case "save":
            case "submit":
                // With a single step, that step must have a handle type. With several steps this
                // check is skipped.
                int cnt = model.getEntryRowCount("stepentry");
                // 只有一个步骤时需设置步骤类型
                if (cnt == 1) {
                    String handleType = (String) model.getValue("cardhandletype", 0);
                    if (StringUtils.isEmpty(handleType)) {
                        view.showTipNotification(ResManager.loadKDString("请完善执行步骤信息。",
                                "PABusinessRuleFormPlugin_6", "fi-pa-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

                // 科目过滤条件校验
                if (!checkUnique(model, view)) {
                    // The account filter must match at least one account; checkUnique has already
                    // shown the tip.
                    args.setCancel(true);
                    return;
                }

                IPageCache pageCache = view.getPageCache();
                // Submitting with an empty account filter lists the steps that have no send
                // conditions and asks first. A Yes answer sets ignoreEmptySendFilter to "true" and
                // invokes submit again, which then passes this check.
                if ("submit".equals(operateKey)) {
                    String ignoreEmptySendFilter = pageCache.get("ignoreEmptySendFilter");
                    String accountFilter = (String) model.getValue("accountfilter_tag");
                    if ((accountFilter == null || accountFilter.isEmpty())
                            && !Boolean.parseBoolean(ignoreEmptySendFilter)) {
                        String emptySendFilterStepName = getEmptySendFilterStepName();
                        if (emptySendFilterStepName != null && !emptySendFilterStepName.isEmpty()) {
                            view.showConfirm(String.format(ResManager.loadKDString(
                                    "以下步骤未配置发送方条件，将适用于执行期间和组织的所有数据，是否确认提交？步骤：%s。",
                                    "PABusinessRuleFormPlugin_7", "fi-pa-formplugin", new Object[0]),
                                    emptySendFilterStepName), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("tips_sender", this));
                            args.setCancel(true);
                            return;
                        }
                    }
                    // The flag is removed so that a later submit asks again.
                    pageCache.remove("ignoreEmptySendFilter");
                }

                // Flushes the header step name into the card of the last selected step before
                // saving.
                String oldIdxStr = pageCache.get("pageCacheOldRowIdx");
                if (StringUtils.isNotEmpty(oldIdxStr)) {
                    int oldIdx = Integer.parseInt(oldIdxStr);
                    // 更新步骤结果
                    model.setValue("cardstepname", model.getValue("stepname"), oldIdx);
                }

                // Saves every step that has an open child page. A failure cancels the main save,
                // but the loop goes on, so every step is attempted and reports its own result.
                DynamicObjectCollection entryEntity = model.getEntryEntity("stepentry");
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject rule = entryEntity.get(i);
                    String pageId = rule.getString("steppageid");
                    if (StringUtils.isEmpty(pageId)) {
                        continue;
                    }
                    int saveResult = saveModel(model, view, i, pageId);
                    if (saveResult != 1) {
                        args.setCancel(true);
                    }
                }
                // Refreshes the grid so that card fields updated by saveModel, such as the rule
                // id, are shown.
                view.updateView("stepentry");
                break;
            case "deleteentry":
                // The last remaining step cannot be deleted.
                cnt = model.getEntryRowCount("stepentry");
                if (cnt == 1) {
                    view.showTipNotification(ResManager.loadKDString("执行步骤至少有一项。",
                            "PABusinessRuleFormPlugin_8", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                pageCache = view.getPageCache();
                // Deletion runs in two passes. The first asks for confirmation when the current
                // step has a type or a name. The Yes handler sets pageCacheDeleteStepEntry and
                // invokes deleteentry again, and the second pass removes that marker and proceeds.
                if (StringUtils.isEmpty(pageCache.get("pageCacheDeleteStepEntry"))) {
                    String handleType = (String) model.getValue("handletype");
                    String stepName = (String) model.getValue("stepname");
                    if (StringUtils.isNotEmpty(handleType) || StringUtils.isNotEmpty(stepName)) {
                        // 删除时询问，防误操作
                        view.showConfirm(ResManager.loadKDString("是否确认删除选中的执行步骤？",
                                "PABusinessRuleFormPlugin_9", "fi-pa-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("confirmCallbackDeleteStepEntry", this));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    pageCache.remove("pageCacheDeleteStepEntry");
                }
            // deleteentry falls through to here as well. Deleting or moving rows can leave the
            // cached old row index pointing at the wrong step, so it is dropped.
            case "moveentryup":
            case "moveentrydown":
                view.getPageCache().remove("pageCacheOldRowIdx");
                break;
            default:
                break;
        }
    }

    /**
     * 校验科目过滤条件
     *
     * @param model
     * @param view
     * @return true 校验通过，false 当前条件匹配不到科目
     */
    private boolean checkUnique(IDataModel model, IFormView view) {
        // Loads the analysis model and its account dimension.
        DynamicObject analysisModel =
            PAAnalysisModelHelper.loadAnalysisModelFromCache(model.getValue("analysismodel_id"));
        String accountNecessity = DimensionNecessityEnum.ACCOUNT.getCode();
        DynamicObject accountDim = PAAnalysisModelHelper.queryModelNecessityDims(analysisModel, new String[] {accountNecessity})
            .get(accountNecessity);
        // Without an account dimension there is nothing to check, and the rule is left to be
        // checked when it runs.
        if (accountDim == null) {
            // 没有科目维度不处理，交给运行时
            return true;
        }
        // The dimension number and its source entity turn the stored filter JSON into a query on
        // the account entity.
        String accountNumber = accountDim.getDynamicObject("dimension").getString("number");
        String accountEntity = PADimensionHelper.getDimensionSource(accountDim.getDynamicObject("dimension"));
        // 取值条件
        String accountFilter = (String) model.getValue("accountfilter_tag");
        try {
            // A null filter means no account condition is set, which passes.
            QFilter curFilter =
                PAExecutorHelper.getQFilterFromFilterCondition(accountFilter, accountEntity, accountNumber);
            if (curFilter == null) {
                return true;
            }
            // 附加科目模型的基本限定
            curFilter
                .and(FormPluginUtil.getBaseQFilter(analysisModel, DimensionNecessityEnum.ACCOUNT.getCode()));
            Map<Object, DynamicObject> curAccountMap =
                BusinessDataServiceHelper.loadFromCache(accountEntity, curFilter.toArray());
            // No account matches the filter together with the model's base restriction, so the tip
            // is shown and the operation will be cancelled.
            if (curAccountMap == null || curAccountMap.isEmpty()) {
                // The message asks the user to change the account filter condition.
                view.showTipNotification(ResManager.loadKDString("当前条件匹配不到对应科目，请修改\"科目过滤条件\"。",
                    "PABusinessRuleFormPlugin_10", "fi-pa-formplugin", new Object[0]));
                return false;
            }
        } catch (Exception exception) {
            // 事先校验，失败不影响保存
            logger.error("find account by filter error", exception);
        }
        // Reached when accounts match, or when building or running the query failed; such a
        // failure is only logged and does not block saving.
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = getModel();
        IFormView view = getView();
        switch (key) {
            case "vectorapmoveup":
                // The first row cannot move up, so a tip is shown instead.
                if (model.getEntryCurrentRowIndex("stepentry") == 0) {
                    view.showTipNotification(ResManager.loadKDString("所选步骤的执行顺序已是最优先。",
                            "PABusinessRuleFormPlugin_11", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                view.invokeOperation("moveentryup");
                break;
            case "vectorapmovedown":
                // The last row, at index row count minus one, cannot move down.
                if (model.getEntryCurrentRowIndex("stepentry") == model.getEntryRowCount("stepentry") - 1) {
                    view.showTipNotification(ResManager.loadKDString("所选步骤已是最后执行的步骤。",
                            "PABusinessRuleFormPlugin_12", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                view.invokeOperation("moveentrydown");
                break;
            // The filter editor needs a model whose table exists, because it works on the model's
            // summary entity.
            case "accfilterclick":
                DynamicObject analysisModel = (DynamicObject) model.getValue("analysismodel");
                if (analysisModel == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择分析模型。", "PABusinessRuleFormPlugin_1",
                            "fi-pa-formplugin", new Object[0]));
                    return;
                } else {
                    long modelId = analysisModel.getLong("id");
                    if (!AnalysisModelTable.isTableCreated(modelId)) {
                        view.showTipNotification(ResManager.loadKDString("当前模型未创建数据表，请先创建数据表。",
                                "PABusinessRuleFormPlugin_13", "fi-pa-formplugin", new Object[0]));
                        return;
                    }
                }
                showFilterConfig(model, view);
                break;
            default:
                break;
        }
    }

    /**
     * Opens pa_expression as a modal. It passes the summary entity number, the current filter
     * JSON, the model id and a proxy class name. The result comes back to closedCallBack under
     * closeCallbackFilter.
     */
    private void showFilterConfig(IDataModel model, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        // 标题名
        showParameter.setCaption(ResManager.loadKDString("取值条件", "PABusinessRuleFormPlugin_14",
                "fi-pa-formplugin", new Object[0]));
        showParameter.setFormId("pa_expression");
        // 模型id
        Long analysisModelId = (Long) model.getValue("analysismodel_id");
        // 传递实体标识
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModelId);
        String entityNumber = analysisModelTable.buildSummaryEntityNum();
        showParameter.getCustomParams().put("customParamFilterForm", entityNumber);
        // 传递过滤条件值
        showParameter.getCustomParams().put("customParamConditionJson", model.getValue("accountfilter_tag"));
        
        // 传递模型id
        showParameter.getCustomParams().put("analysismodel", analysisModelId);
        // 增加传递代理类
        showParameter.getCustomParams().put("PROXY_CLASS", "kd.fi.pa.formplugin.verification.PaAllocationProxy");
        
        // The action id here must match the one compared in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallbackFilter"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        IDataModel model = getModel();
        IFormView view = getView();

        if ("closeCallbackFilter".equalsIgnoreCase(actionId)) {
            String filterJson = (String) result;
            if (StringUtils.isNotEmpty(filterJson)) {
                model.setValue("accfilterclick", getFilterDesc(filterJson));
                model.setValue("accountfilter_tag", result);
                view.updateView("fs_baseinfo");
            }
        }
    }

    /**
     * Parses the filter JSON into a FilterCondition and returns its filter text as the display
     * description.
     */
    private String getFilterDesc(String filterJson) {
        FilterCondition filterCondition =
                SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        return new LocaleString(filterCondition.getFilter()).toString();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IDataModel model = getModel();
        // 未保存时清除新增的卡片规则数据
        Object id = model.getValue("id");
        if (id == null || Long.parseLong(id.toString()) == 0L) {
            deleteData(model, -1);
        }
        deleteDataByCache(model, getView());
    }

    /**
     * 收集需删除的新增规则id到页面缓存
     *
     * @param model IDataModel
     * @param idx 步骤序号，-1 表示全部步骤
     */
    private void deleteData(IDataModel model, int idx) {
        // 如果是新增才删除
        Set<Object> idSet = new HashSet<>(8);
        // An index of -1 means all steps. Otherwise only the given step is checked.
        if (idx > -1) {
            getDeleteData(model, idSet, idx);
        } else {
            int cnt = model.getEntryRowCount("stepentry");
            for (int i = 0; i < cnt; i++) {
                getDeleteData(model, idSet, i);
            }
        }

        // Appends to the comma-separated id list in the page cache. For example, "101,102" plus a
        // new id 205 becomes "101,102,205". The same id may be queued more than once, which the IN
        // filter tolerates.
        if (!idSet.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",");
            for (Object id : idSet) {
                joiner.add(id.toString());
            }
            IPageCache pageCache = getView().getPageCache();
            String deleteIdStr = pageCache.get("pageCacheNewAddedDerivationShare");
            deleteIdStr = StringUtils.isEmpty(deleteIdStr) ? joiner.toString() : deleteIdStr + ',' + joiner;
            pageCache.put("pageCacheNewAddedDerivationShare", deleteIdStr);
        }
    }

    /**
     * Deletes the rule ids queued in the page cache, then clears the queue.
     */
    private void deleteDataByCache(IDataModel model, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String deleteIdStr = pageCache.get("pageCacheNewAddedDerivationShare");
        if (StringUtils.isNotEmpty(deleteIdStr)) {
            String[] idArr = deleteIdStr.split(",");
            Set<Object> idSet = new HashSet<>(idArr.length);
            for (String id : idArr) {
                // Each queued id must parse as a long, since they were written from rule ids.
                idSet.add(Long.parseLong(id));
            }

            Object id = model.getValue("id");
            // For a saved record the persisted steps are loaded with loadSingle rather than from
            // the cache, and any rule they still reference is removed from the delete set.
            if (id != null && Long.parseLong(id.toString()) != 0L) {
                // 已保存的步骤仍引用的规则不删除
                DynamicObject ruleDyo = BusinessDataServiceHelper.loadSingle(id, "pa_businessrule");
                DynamicObjectCollection stepDyoCol = ruleDyo.getDynamicObjectCollection("stepentry");
                Set<Object> removeIdSet = new HashSet<>(stepDyoCol.size());
                for (DynamicObject dyo : stepDyoCol) {
                    String handleType = dyo.getString("cardhandletype");
                    removeIdSet.add(PARuleHelper.getRuleIdByHandleType(dyo, handleType));
                }
                idSet.removeAll(removeIdSet);
            }

            // The queue does not record which entity each id came from, so the same id set is
            // deleted from all three rule entities.
            DeleteServiceHelper.delete("pa_derivationrule", new QFilter("id", QCP.in, idSet).toArray());
            DeleteServiceHelper.delete("pa_sharerulenew", new QFilter("id", QCP.in, idSet).toArray());
            DeleteServiceHelper.delete("pa_generaterule", new QFilter("id", QCP.in, idSet).toArray());
            pageCache.remove("pageCacheNewAddedDerivationShare");
        }
    }

    /**
     * Adds the rule id of a step when saveModel marked it as newly added. The rule is located
     * through the step's current cardhandletype, so that field must still hold the type the rule
     * was created with.
     */
    private void getDeleteData(IDataModel model, Set<Object> idSet, int idx) {
        Boolean isNewAdded = (Boolean) model.getValue("newadded", idx);
        if (isNewAdded) {
            String handleType = (String) model.getValue("cardhandletype", idx);
            // Reads the full data entity so that the step row holds the rule references that
            // PARuleHelper reads.
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection stepEntry = dataEntity.getDynamicObjectCollection("stepentry");
            DynamicObject entryObject = stepEntry.get(idx);
            // 收集新增的规则id以便删除
            idSet.add(PARuleHelper.getRuleIdByHandleType(entryObject, handleType));

        }
    }

    /**
     * 显示推导规则、分摊规则实体的明细信息
     * 
     * @param model
     * @param view
     * @param curIdx 当前卡片序号
     */
    private void showModelDetail(IDataModel model, IFormView view, int curIdx) {
        // Opens the rule form of a step in its own tab page. The page is created once with a
        // random key kept in setptabkey and reused on later visits.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject stepRule = dataEntity.getDynamicObjectCollection("stepentry").get(curIdx);

        Tab tab = getControl("tabap");
        String tabKey = stepRule.getString("setptabkey");
        if (StringUtils.isEmpty(tabKey)) {
            tabKey = "steptab_" + UUID.randomUUID();
            stepRule.set("setptabkey", tabKey);
            TabPageAp tabPage = new TabPageAp();
            tabPage.setId(tabKey);
            tabPage.setKey(tabKey);
            tab.addControls(Collections.singletonList(tabPage.createControl()));
        }
        // The step's tab is made active before any child page is opened in it.
        tab.activeTab(tabKey);

        // Any page already opened for this step is closed and its root page released, so reopening
        // the step does not keep the old page alive.
        String stepPageId = stepRule.getString("steppageid");
        // 切换到其他卡片时候销毁原来的页面
        if (StringUtils.isNotEmpty(stepPageId)) {
            IFormView oldPageView = view.getView(stepPageId);
            if (oldPageView != null) {
                oldPageView.close();
                // 释放原页面
                FormService formService = ServiceFactory.getService(FormService.class);
                formService.releaseRootPage(stepPageId, false);
            }
        }

        Object anaSys = model.getValue("analysissystem");
        Object anaMod = model.getValue("analysismodel");
        String handleType = (String) model.getValue("handletype");
        // 体系、模型、步骤类型有一个为空就不显示
        if (StringUtils.isEmpty(handleType) || anaSys == null || anaMod == null) {
            // The tab stays active but empty until system, model and handle type are all set.
            return;
        }

        view.setVisible(Boolean.TRUE, new String[] {"stepdetailflex"});
        BaseShowParameter parameter = new BaseShowParameter();
        // The child form id depends on the handle type.
        parameter.setFormId(PARuleHelper.getModelNumberByHandleType(handleType));
        // The child form is shown inside the step's tab page, whose key is the target.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(tabKey);

        parameter.setParentFormId(view.getFormShowParameter().getFormId());
        // The child form inherits the parent form id and the main form's status.
        parameter.setStatus(view.getFormShowParameter().getStatus());

        // 将主视图的参数传递给子画面
        parameter.setCustomParam("analysissystem", ((DynamicObject) anaSys).get("id"));
        parameter.setCustomParam("analysismodel", ((DynamicObject) anaMod).get("id"));

        // 设定参数，子画面：不显示基本信息的handler。
        parameter.setCustomParam("showTBMain", Boolean.FALSE);
        parameter.setCustomParam("showSource", "pa_businessrule");
        // showEnable is true whenever status is not "A".
        parameter.setCustomParam("showEnable", !"A".equalsIgnoreCase((String) model.getValue("status")));
        // 名称
        parameter.setCustomParam("name", model.getValue("stepname"));
        // 取值条件
        parameter.setCustomParam("accountfilter_tag", model.getValue("accountfilter_tag"));
        // 创建组织
        parameter.setCustomParam("createorg", ((DynamicObject) model.getValue("createorg")).getPkValue());

        // A rule id of 0 means the step has no rule yet, so the child opens empty.
        long ruleId = PARuleHelper.getRuleIdByHandleType(stepRule, handleType);
        if (ruleId != 0L) {
            Boolean copyStatus = (Boolean) model.getValue("copystatus", curIdx);
            // Copied steps open a new rule seeded from the copied rule's data. Other steps open
            // their saved rule by primary key.
            if (copyStatus) {
                // 复制的从复制数据id
                parameter.setCustomParam("copydataid", ruleId);
            } else {
                // 已保存的按主键打开
                parameter.setPkId(ruleId);
            }
        }

        view.showForm(parameter);
        model.beginInit();
        // Records the child page id inside beginInit; saveModel, setCrossOrg and the send filter
        // check find the child view through it.
        model.setValue("steppageid", parameter.getPageId(), curIdx);
        model.endInit();

        // Refreshes the cross-org field for the step that is now shown.
        showCrossOrg(); // 刷新

    }

    /**
     * 步骤类型改变
     * 
     * @param model
     * @param view
     */
    private void handleTypeChanged(IDataModel model, IFormView view) {
        // Resets a step after its type changes: queues its newly added rule for deletion, clears
        // its rule links, and reopens the child page for the new type.
        String handleType = (String) model.getValue("handletype");
        // 切换后删除原脏数据
        int curIdx = model.getEntryCurrentRowIndex("stepentry");
        // Runs before cardhandletype is overwritten, because getDeleteData finds the rule through
        // the old type.
        deleteData(model, curIdx);
        model.setValue("cardhandletype", handleType, curIdx);
        model.setValue("cardderivationmodel", null, curIdx);
        model.setValue("cardsharemodel", null, curIdx);
        model.setValue("cardgeneratemodel", null, curIdx);
        // 重置新增标记
        model.setValue("newadded", "0", curIdx);
        view.setVisible(Boolean.FALSE, new String[] {"derivationmodel"});
        view.setVisible(Boolean.FALSE, new String[] {"sharemodel"});
        view.setVisible(Boolean.FALSE, new String[] {"generatemodel"});
        // The header rule fields are cleared inside beginInit so that no change handling runs.
        model.beginInit();
        model.setValue("derivationmodel", null);
        model.setValue("sharemodel", null);
        model.setValue("generatemodel", null);
        model.endInit();

        // The detail panel is hidden before showModelDetail, which shows it again only when a
        // child form can open.
        view.setVisible(Boolean.FALSE, new String[] {"stepdetailflex"});
        view.updateView("detailflex");
        showModelDetail(model, view, curIdx);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = getModel();
        IFormView view = getView();

        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        String oldValue;
        try {
            if (MessageBoxResult.Yes == messageBoxResult) {
                // The user accepted the type change, so the step's old rule is dropped.
                if ("confirmCallbackHandleType".equalsIgnoreCase(actionId)) {
                    handleTypeChanged(model, view);
                } else if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)) {
                    // The custom value holds the property name and the old id, for example
                    // "analysismodel,123".
                    oldValue = messageBoxClosedEvent.getCustomVaule();
                    String[] oldValueArr = oldValue.split(",");
                    if ("analysissystem".equals(oldValueArr[0])) {
                        setAnalysisModelDefault(model, view);
                        processDateDim();
                    }
                    // The model field already holds the new value, since the change was applied
                    // before the confirmation was shown. Only the old model is reloaded, from the
                    // id in the custom value.
                    if ("analysismodel".equals(oldValueArr[0])) {
                        DynamicObject oldAnaModel = BusinessDataServiceHelper
                                .loadSingleFromCache(Long.valueOf(Long.parseLong(oldValueArr[1])), "pa_analysismodel");
                        Object newAnaModel = model.getValue("analysismodel");
                        setAccountFilterEmpty(oldAnaModel, (DynamicObject) newAnaModel, model);
                        processDateDim((DynamicObject) newAnaModel);
                    }

                    // The period filter and base type are reapplied from the model now on the
                    // header.
                    setPeriodBaseEntityId(model, view);

                    // 清除新增的卡片规则数据
                    deleteData(model, -1);

                    // Every step is removed and one empty step is created. The queued new rules
                    // are removed later by deleteDataByCache.
                    model.deleteEntryData("stepentry");
                    // The cached old index would point into the removed rows.
                    view.getPageCache().remove("pageCacheOldRowIdx");
                    int newEntryRow = model.createNewEntryRow("stepentry");

                    EntryGrid cardEntry = getControl("stepentry");
                    cardEntry.selectRows(newEntryRow);
                    initCardEntry(model, view, true);
                } else if ("confirmCallbackDeleteStepEntry".equalsIgnoreCase(actionId)) {
                    // Queues only the current step's newly added rule, sets the marker, and
                    // invokes deleteentry again so that beforeDoOperation lets it through.
                    IPageCache pageCache = view.getPageCache();
                    // 调用删除前清除新增的数据
                    int rowIdx = model.getEntryCurrentRowIndex("stepentry");
                    deleteData(model, rowIdx);
                    pageCache.put("pageCacheDeleteStepEntry", "mark");
                    view.invokeOperation("deleteentry");
                } else if ("tips_sender".equals(actionId)) {
                    // The flag makes the next submit skip the empty send filter question.
                    getPageCache().put("ignoreEmptySendFilter", "true");
                    view.invokeOperation("submit");
                }
            } else {
                // No on a type change restores the old type inside beginInit, so the confirmation
                // is not raised again.
                if ("confirmCallbackHandleType".equalsIgnoreCase(actionId)) {
                    model.beginInit();
                    oldValue = messageBoxClosedEvent.getCustomVaule();
                    model.setValue("handletype", oldValue);
                    model.endInit();
                    view.updateView("detailflex");
                } else if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)) {
                    model.beginInit();
                    oldValue = messageBoxClosedEvent.getCustomVaule();
                    String[] oldValueArr = oldValue.split(",");
                    // Restores the old system or model. "0" means there was no old value and maps
                    // to null.
                    model.setValue(oldValueArr[0], "0".equals(oldValueArr[1]) ? null : Long.valueOf(Long.parseLong(oldValueArr[1])));
                    model.endInit();
                    view.updateView("fs_baseinfo");
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        IDataModel model = getModel();
        IFormView view = getView();
        IPageCache pageCache = view.getPageCache();

        try {
            // 点击的是步骤分录
            if ("stepentry".equals(entryKey)) {
                int curIdx = evt.getRow();
                String oldIdxStr = pageCache.get("pageCacheOldRowIdx");
                // A cached index means another step was shown before, and its state is saved
                // first.
                if (StringUtils.isNotEmpty(oldIdxStr)) {
                    int oldIdx = Integer.parseInt(oldIdxStr);
                    DynamicObject stepRule = model.getEntryEntity("stepentry").get(oldIdx);

                    // 更新步骤结果
                    model.setValue("cardstepname", model.getValue("stepname"), oldIdx);

                    String stepPageId = stepRule.getString("steppageid");
                    if (StringUtils.isNotEmpty(stepPageId)) {
                        // 更新步骤状态
                        int saveResult = saveModel(model, view, oldIdx, stepPageId);
                        // A failed save while clicking the same row stops here, so the open page
                        // keeps the user's edits. A failed save while moving to another row still
                        // switches.
                        if (saveResult == -1 && curIdx == oldIdx) {
                            return;
                        }
                    }
                }

                // The clicked row becomes the old row for the next click and for the save
                // operation.
                pageCache.put("pageCacheOldRowIdx", String.valueOf(curIdx));
                view.setVisible(Boolean.FALSE,
                        new String[] {"derivationmodel", "sharemodel", "stepdetailflex"});

                String handleType = (String) model.getValue("cardhandletype", curIdx);
                DynamicObject derivationDyo = (DynamicObject) model.getValue("cardderivationmodel", curIdx);
                DynamicObject shareDyo = (DynamicObject) model.getValue("cardsharemodel", curIdx);
                model.beginInit();
                // 切换步骤后更新步骤类型和结果
                String message = ResManager.loadKDString("执行顺序：%s", "PABusinessRuleFormPlugin_15",
                        "fi-pa-formplugin", new Object[0]);
                // Row indexes start at zero, so row 0 is shown as "01".
                String indexStr = String.format("%02d", curIdx + 1);
                model.setValue("executeseq", String.format(message, indexStr), curIdx);
                // The header is loaded from the card fields inside beginInit, so setting
                // handletype does not raise the type change confirmation.
                model.setValue("stepname", model.getValue("cardstepname", curIdx));
                model.setValue("handletype", handleType);
                view.setVisible(Boolean.FALSE, new String[] {"derivationmodel"});
                view.setVisible(Boolean.FALSE, new String[] {"sharemodel"});
                // 回填关联规则
                model.setValue("derivationmodel", derivationDyo);
                model.setValue("sharemodel", shareDyo);
                model.endInit();

                // 显示模型详细信息
                showModelDetail(model, view, curIdx);
                // Refreshes the detail area after the header fields were written under beginInit.
                view.updateView("detailflex");
            }

            // Only the first row click after binding clears the dirty flag, so the automatic
            // selection on open does not count as an edit.
            if (StringUtils.isNotEmpty(pageCache.get("pageCacheAfterBindData"))) {
                pageCache.remove("pageCacheAfterBindData");
                model.setDataChanged(false);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 保存推导规则、分摊规则实体的明细信息
     * 
     * @param model
     */
    private int saveModel(IDataModel model, IFormView view, int idx, String pageId) {
        // Returns 1 when the child rule was saved, 0 when it was skipped (status other than "A" or
        // no open child view), and -1 when the save failed. beforeDoOperation treats anything
        // except 1 as a failure.
        if (!"A".equalsIgnoreCase((String) model.getValue("status"))) {
            return 0;
        }

        IFormView stepDetailFlexView = view.getView(pageId);
        if (null == stepDetailFlexView) {
            return 0;
        }
        IDataModel stepDetailFlexModel = stepDetailFlexView.getModel();
        String handleType = (String) model.getValue("cardhandletype", idx);

        Object ansSysPK = model.getValue("analysissystem");
        Object ansMdl = model.getValue("analysismodel");

        // Copies the header system and model into the child only when both are set.
        if (ansSysPK != null && ansMdl != null) {
            stepDetailFlexModel.setValue("analysissystem", ((DynamicObject) ansSysPK).getPkValue());
            stepDetailFlexModel.setValue("analysismodel", ((DynamicObject) ansMdl).getPkValue());
        }

        // The child's status is set to the value 'C' before it is saved.
        stepDetailFlexModel.setValue("status", 'C');
        // 推导规则设置创建组织和使用组织
        if (BusinessRuleStepTypeEnum.DERIVE.getCode().equals(handleType)) {
            // Only derivation rules take their create and use org from the main record's create
            // org.
            Object org = model.getValue("createorg");
            stepDetailFlexModel.setValue("createorg", org);
            stepDetailFlexModel.setValue("useorg", org);
        }

        // The child rule is saved under the step's card name.
        stepDetailFlexModel.setValue("name", model.getValue("cardstepname", idx));

        logger.info("PABusinessRuleFormPlugin - savemodel: ANALYSISMODEL" + model.getValue("analysismodel"));
        logger.info("PABusinessRuleFormPlugin - savemodel:开始调用规则的保存操作");

        // Runs the child form's own save operation, including its validation.
        OperationResult operationResult = stepDetailFlexView.invokeOperation("save");

        if (!operationResult.isSuccess()) {
            // Collects the operation message, each validation error, and any error the child page
            // left under shareRuleErrorKey into a single tip.
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            StringBuilder errorInfo = new StringBuilder();
            // 处理页面上的一些自定义校验报错
            String message = operationResult.getMessage();
            if (StringUtils.isNotEmpty(message)) {
                errorInfo.append(message);
            }
            for (ValidateResult validateResult : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                for (OperateErrorInfo error : allErrorInfo) {
                    errorInfo.append(error.getMessage());
                }
            }
            String error = stepDetailFlexView.getPageCache().get("shareRuleErrorKey");
            if (StringUtils.isNotEmpty(error)) {
                errorInfo.append(error);
            }
            // Numbers the step from one; idx 2 appears as "03".
            view.showTipNotification(String.format(
                    ResManager.loadKDString("执行顺序为“%02d”的步骤保存失败：%s", "PABusinessRuleFormPlugin_16",
                            "fi-pa-formplugin", new Object[0]),
                    idx + 1, errorInfo));
            return -1;
        }

        // Uses the same one-based step number as the failure tip.
        view.showSuccessNotification(String.format(
                ResManager.loadKDString("执行顺序为%02d的步骤保存成功。", "PABusinessRuleFormPlugin_17",
                        "fi-pa-formplugin", new Object[0]),
                idx + 1));

        // The card field that stores this type's rule id depends on the handle type.
        String cardModelField = PARuleHelper.getModelCardByHandleType(handleType);
        Object cardModel = model.getValue(cardModelField, idx);
        // A first save (no rule on the card yet) or the first save of a copied step marks the rule
        // as newly added and clears the copy flag. The rule can then be deleted if the main record
        // is not saved.
        if (cardModel == null || (boolean) model.getValue("copystatus", idx)) {
            model.setValue("newadded", "1", idx);
            model.setValue("copystatus", "0", idx);
        }

        // 设定呈现结果。
        model.setValue(cardModelField, stepDetailFlexModel.getValue("id"), idx);

        model.beginInit();
        // The header rule field is updated inside beginInit so that no change handling runs.
        model.setValue(PARuleHelper.getFieldModelByHandleType(handleType), stepDetailFlexModel.getValue("id"));
        model.endInit();
        view.updateView("detailflex");

        return 1;
    }

    /**
     * 初始化使能步骤卡片布局绑定分录
     */
    private void initCardEntry(IDataModel model, IFormView view, boolean initPage) {
        // Labels every step with its one-based execution order and the three view captions. For
        // example, row 0 shows "01".
        int cnt = model.getEntryRowCount("stepentry");
        String s = ResManager.loadKDString("执行顺序：%s", "PABusinessRuleFormPlugin_15",
                "fi-pa-formplugin", new Object[0]);
        for (int i = 0; i < cnt; i++) {
            model.setValue("executeseq", String.format(s, String.format("%02d", i + 1)), i);
            model.setValue("derivationview", ResManager.loadKDString("推导",
                    "PABusinessRuleFormPlugin_18", "fi-pa-formplugin", new Object[0]), i);
            model.setValue("shareview", ResManager.loadKDString("分摊", "PABusinessRuleFormPlugin_19",
                    "fi-pa-formplugin", new Object[0]), i);
            model.setValue("generateview", ResManager.loadKDString("定制", "PABusinessRuleFormPlugin_20",
                    "fi-pa-formplugin", new Object[0]), i);
            // Hides the rule model fields only when asked, which the bind, new entry and analysis
            // switch paths do.
            if (initPage) {
                view.setVisible(Boolean.FALSE, new String[] {"derivationmodel"});
                view.setVisible(Boolean.FALSE, new String[] {"sharemodel"});
                view.setVisible(Boolean.FALSE, new String[] {"generatemodel"});
            }
        }
        // Refreshes the detail area so the new labels appear.
        view.updateView("detailflex");
    }

    /**
     * The cross-org field is visible only when the header handle type is "C". Its value is then
     * copied, inside beginInit, from the current step's generate rule.
     */
    private void showCrossOrg() {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 步骤类型
        String handleType = dataEntity.getString("handletype");
        if (!StringUtils.isNotEmpty(handleType) || !"C".equals(handleType)) {
            // 非定制隐藏
            getView().setVisible(Boolean.FALSE, new String[] {"crossorg"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[] {"crossorg"});
            // 设置值
            int rowIndex = model.getEntryCurrentRowIndex("stepentry");
            // Reads the row the grid reports as current, which the row click has just selected.
            DynamicObject entry =
                    dataEntity.getDynamicObjectCollection("stepentry").get(rowIndex);
            // 规则
            DynamicObject generateRule = entry.getDynamicObject("cardgeneratemodel");
            if (null != generateRule) {
                model.beginInit();
                model.setValue("crossorg", generateRule.getBoolean("crossorg"));
                model.endInit();
            }
        }
    }

    /**
     * 传递值到子页面
     *
     * @param crossOrg
     */
    private void setCrossOrg(Object crossOrg) {
        // Writes the flag into the current step's child model and sends the form action so that
        // the child page refreshes. Nothing happens when the step has no open page.
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        int rowIndex = model.getEntryCurrentRowIndex("stepentry");
        DynamicObject entry =
                dataEntity.getDynamicObjectCollection("stepentry").get(rowIndex);
        String stepPageId = entry.getString("steppageid");
        // 同步到当前步骤的子页面
        if (StringUtils.isNotEmpty(stepPageId)) {
            IFormView stepView = getView().getViewNoPlugin(stepPageId);
            if (null != stepView) {
                IDataModel stepModel = stepView.getModel();
                stepModel.setValue("crossorg", crossOrg);
                // 刷新子页面
                getView().sendFormAction(stepView);
            }
        }
    }

    /**
     * Collects the names of derivation and share steps that have no send condition. The current
     * step and steps without a saved rule are checked on their open child pages; other saved steps
     * are checked from stored data. Names are joined with ';', for example ";S1;S3" becomes
     * "S1;S3", and null is returned when there are none.
     */
    private String getEmptySendFilterStepName() {
        IFormView view = getView();
        IDataModel model = getModel();
        int stepCount = model.getEntryRowCount("stepentry");
        int currentRow = model.getEntryCurrentRowIndex("stepentry");
        StringBuilder emptySendFilterStepName = new StringBuilder();
        // 已保存的合适类型的步骤集合
        Map<String, Map<Long, String>> savedStepMap = new LinkedHashMap<>(stepCount);
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection stepEntry = dataEntity.getDynamicObjectCollection("stepentry");
        for (int i = 0; i < stepCount; i++) {
            String handleType = (String)model.getValue("cardhandletype", i);
            DynamicObject currentObj = PARuleHelper.getRuleByHandleType(stepEntry.get(i), handleType);
            String stepName = (String)model.getValue("cardstepname", i);
            // The open page is checked when the step is selected or has no saved rule, because its
            // latest edits exist only there.
            if (currentRow == i || currentObj == null) {
                String stepPageId =
                    stepEntry.get(i).getString("steppageid");
                if (StringUtils.isEmpty(stepPageId)) {
                    continue;
                }
                IFormView stepDetailFlexView = view.getView(stepPageId);
                if (stepDetailFlexView == null) {
                    continue;
                }
                // 判断是否有发送方条件
                IDataModel stepDetailFlexModel = stepDetailFlexView.getModel();
                if (stepDetailFlexModel == null) {
                    continue;
                }
                // The check is limited to derivation and share rule pages, judged by the child's
                // entity name.
                String stepEntityName = stepDetailFlexModel.getDataEntity().getDataEntityType().getName();
                if (!"pa_derivationrule".equals(stepEntityName) && !"pa_sharerulenew".equals(stepEntityName)) {
                    // 只需要判断推导、分摊规则有无发送方条件
                    continue;
                }
                int sendEntryCount = stepDetailFlexModel.getEntryRowCount("sendentryentity");
                // 无条件
                if (sendEntryCount < 1) {
                    emptySendFilterStepName.append(';').append(stepName);
                    continue;
                }
                // 有条件但可能未设置值
                boolean atLeastOneFilter = false;
                // Derivation rules keep the condition value in dimensionvalue_e, and other types
                // in dimensionvalue.
                String conditionColumn = BusinessRuleStepTypeEnum.DERIVE.getCode()
                    .equals(handleType) ? "dimensionvalue_e" : "dimensionvalue";
                for (int j = 0; j < sendEntryCount; j++) {
                    Object sendDimension = stepDetailFlexModel.getValue("senddimension", j);
                    String condition = (String)stepDetailFlexModel.getValue("combofield", j);
                    String conditionValue = (String)stepDetailFlexModel.getValue(conditionColumn, j);
                    // 不需要填写取值的比较类型
                    boolean noNeedInputValue = FilterConditionEnum.IS_NULL.getCode().equals(condition)
                        || FilterConditionEnum.IS_NOTNULL.getCode().equals(condition) || FilterConditionEnum.ALL.getCode().equals(condition);
                    // A row counts when it has a dimension and either its operator needs no value
                    // (is null, is not null, all) or its value is not blank.
                    if (!ObjectUtils.isEmpty(sendDimension) && (noNeedInputValue || !StringUtils.isBlank(conditionValue))) {
                        atLeastOneFilter = true;
                        break;
                    }
                }
                if (!atLeastOneFilter) {
                    emptySendFilterStepName.append(';').append(stepName);
                }
            } else {
                // 非当前且已保存的步骤，稍后按规则数据判断
                savedStepMap
                    .computeIfAbsent(handleType, k -> new LinkedHashMap<>(1))
                    .put(currentObj.getLong("id"), stepName);
            }
        }

        // 最后处理未打开的并且保存过的步骤，仍需要走提示流程
        if (!savedStepMap.isEmpty()) {
            // Only the "A" and "B" groups are checked, against the derivation and share entities.
            // Saved steps of other types are never listed.
            appendSavedEmptySendFilterStepName(emptySendFilterStepName, savedStepMap.get("A"), "pa_derivationrule");
            appendSavedEmptySendFilterStepName(emptySendFilterStepName, savedStepMap.get("B"), "pa_sharerulenew");
        }
        // Drops the leading ';' added before the first name.
        return emptySendFilterStepName.length() > 0 ? emptySendFilterStepName.substring(1) : null;
    }

    /**
     * Loads the saved rules by id. Those with no send rows are listed; for saved rules any send
     * row counts, without checking its values.
     */
    private void appendSavedEmptySendFilterStepName(StringBuilder builder, Map<Long, String> derivationOrShareRuleMap, String entityNumber) {
        if (derivationOrShareRuleMap == null || derivationOrShareRuleMap.isEmpty()) {
            return;
        }
        Set<Long> derivationIdSet = new HashSet<>(derivationOrShareRuleMap.size());
        for (Map.Entry<Long, String> entry : derivationOrShareRuleMap.entrySet()) {
            derivationIdSet.add(entry.getKey());
        }
        Map<Object, DynamicObject> objectMap =
            BusinessDataServiceHelper.loadFromCache(entityNumber, new QFilter("id", QCP.in, derivationIdSet).toArray());
        if (objectMap == null || objectMap.isEmpty()) {
            return;
        }
        // 判断是否有发送方条件
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject derivationOrShareRuleObj = entry.getValue();
            DynamicObjectCollection sendEntryCol = entry.getValue().getDynamicObjectCollection("sendentryentity");
            if (sendEntryCol != null && !sendEntryCol.isEmpty()) {
                // 有发送方条件的不提示
                continue;
            }
            // The step name is looked up by the loaded rule's id, so a rule not found in storage
            // adds nothing.
            String stepName = derivationOrShareRuleMap.get(derivationOrShareRuleObj.getLong("id"));
            builder.append(';').append(stepName);
        }
    }
}
