/*
 * Drives the data adjustment bill form. It refuses to open a stored bill whose table, adjustment
 * data or analysis model no longer match, fills defaults for new bills, and keeps the period field
 * tied to the analysis model's period base entity. F7 listeners narrow the analysis system, model,
 * adjustment type and period choices to the current header. Switching the analysis system or
 * adjustment type does not edit this bill: the header is packed into a DataAdjustBaseInfo,
 * returned to the parent list view, and the form closes, after a Yes/No confirm when summary
 * entries exist. confirmCallBack either carries on with the confirmed action or restores the old
 * value encoded in the prompt's custom value, and save, submit and unaudit are checked against the
 * model before they run.
 */
package kd.fi.pa.formplugin;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.dataadjust.DataAdjustBaseInfo;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * @description 调整单
 */
public class PADataAdjustFormPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(PADataAdjustFormPlugin.class);
    /**
     * Shared filter on enable = "1", used only by getAnalysisSystemDefaultModel when choosing a
     * default analysis model.
     */
    private static final QFilter enableFilter = new QFilter("enable", "=", "1");

    //注册的各种系统预置维度字段集合
    private static final Set<String> baseEntityIdSet = new HashSet<>(16);

    /**
     * Vetoes opening a stored bill when DataAdjustUtils.existDBTable returns a message, and shows
     * that message. It also vetoes when either DataAdjustUtils check returns this pk, and then
     * shows a fixed "only deletable" text. New bills and requests without a pk skip all checks. An
     * exception is shown as a tip instead of propagating, so the cancel flag stays as it was at
     * that point.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        try {
            OperationStatus status = args.getFormShowParameter().getStatus();
            if (status.equals(OperationStatus.ADDNEW)) {//新增直接跳过校验
                return;
            }
            BillShowParameter shouParam = (BillShowParameter) (args.getSource());
            Object pkId = shouParam.getPkId();
            if (pkId == null) {
                return;
            }
            String errMsg = DataAdjustUtils.existDBTable(pkId);
            if (StringUtils.isEmpty(errMsg)) {
                // Both checks take a one-element array holding this pk, so a non-empty list means
                // this bill failed that check. The form opens only when both lists are empty.
                if (DataAdjustUtils.getWrongAdjustJsonDataBillno(new Object[]{pkId}).isEmpty()
                        && DataAdjustUtils.checkAnalysisModelInBillChanged(new Object[]{pkId}).isEmpty()) {
                    return;
                }
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("该调整单"
                        + "维度或度量与分析模型不一致，仅可删除。", "PADataAdjustFormPlugin_26", "fi-pa-formplugin", new Object[0]));
                return;
            } else {
                args.setCancel(true);
                args.setCancelMessage(errMsg);
                return;
            }
        } catch (Exception e) {        // 打印到对话框
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }

    }

    /**
     * Only a form shown in ADDNEW status gets defaults. Reopened or copied-in data keeps its
     * stored header.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.processDefaultData();
        }
    }

    /**
     * setPeriodBaseEntityId runs first so that periodbasetype reflects the current analysis model
     * before it is read. For any base entity other than bd_period, an empty period field is
     * rebuilt from period_id by loading that record from the base entity's cache. For example,
     * base type "X", period null and period_id 5 loads record 5 of entity X. When the base type is
     * empty, nothing is loaded, but the fs_baseinfo panel is still refreshed.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //根据分析模型设置分析周期类型
        setPeriodBaseEntityId();
        String baseEntityId = (String) getModel().getValue("periodbasetype");
        if ("bd_period".equals(baseEntityId)) {
            return;
        }
        getModel().beginInit();
        if (StringUtils.isNotEmpty(baseEntityId)) {
            if (getModel().getValue("period") == null) {
                Object periodId = getModel().getValue("period_id");
                if (periodId != null) {
                    Object period = BusinessDataServiceHelper.loadSingleFromCache(periodId, baseEntityId);
                    getModel().setValue("period", period);
                }
            }
        }
        getModel().endInit();
        getView().updateView("fs_baseinfo");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            getModel().beginInit();
            // The period is set even when customParamPeriodId is absent, in which case it becomes
            // null. The org is copied only when customParamOrgId was passed.
            Object periodId = getView().getFormShowParameter().getCustomParams().get("customParamPeriodId");
            getModel().setValue("period", periodId);
            Object orgId = getView().getFormShowParameter().getCustomParams().get("customParamOrgId");
            if (orgId != null) {
                getModel().setValue("createorg", orgId);
            }
            getView().updateView("fs_baseinfo");
            getModel().endInit();
        }
        // Clears the modified flag after the programmatic assignments above, so a freshly bound
        // form does not count as changed by the user.
        getModel().setDataChanged(false);
        String checkConditionId = (String) this.getView().getFormShowParameter().getCustomParam("checkconditionid");
        // A checkconditionid parameter means the bill was opened from a data check, so the header
        // is locked.
        if (StringUtils.isNotEmpty(checkConditionId)) {
            this.setVisibleAndEnableByDataCheck();
        }
        setFromStatus();
    }


    /**
     * @Description: 根据单据状态billstatus手动设置单据节点状态
     * @param：
     * @return: void
     */
    private void setFromStatus() {
        // Maps the billstatus value onto both the view and its show parameter. "A" becomes EDIT
        // for data loaded from the database and ADDNEW otherwise. "B" becomes SUBMIT, and "C", "D"
        // or "E" become AUDIT. Any other value leaves the status untouched. The method returns
        // early when there is no billstatus property, when the view is not a BillView, or when the
        // form was shown as ADDNEW or VIEW.
        IDataEntityProperty property = getModel().getProperty("billstatus");
        if (property == null || (!(getView() instanceof BillView))) {
            return;
        }
        BillView billView = (BillView) getView();
        BillShowParameter showParameter = (BillShowParameter) (billView.getFormShowParameter());
        if (BillOperationStatus.ADDNEW.equals(showParameter.getBillStatus()) || BillOperationStatus.VIEW.equals(showParameter.getBillStatus())) {
            return;
        }
        String billStatus = (String) getModel().getValue("billstatus");
        if ("A".equalsIgnoreCase(billStatus)) {
            //已保存的单据为编辑状态，否则为新增状态
            boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (bFromDb) {
                ((BillView) getView()).setBillStatus(BillOperationStatus.EDIT);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
            } else {
                ((BillView) getView()).setBillStatus(BillOperationStatus.ADDNEW);
                showParameter.setBillStatus(BillOperationStatus.ADDNEW);
            }
        } else if ("B".equalsIgnoreCase(billStatus)) {
            billView.setBillStatus(BillOperationStatus.SUBMIT);
            showParameter.setBillStatus(BillOperationStatus.SUBMIT);
        } else if ("C".equalsIgnoreCase(billStatus) || "D".equalsIgnoreCase(billStatus) || "E".equalsIgnoreCase(billStatus)) {
            billView.setBillStatus(BillOperationStatus.AUDIT);
            showParameter.setBillStatus(BillOperationStatus.AUDIT);
        }
        // Stores the changed show parameter so that later requests on this form see the new bill
        // status.
        this.getView().cacheFormShowParameter();
    }

    /**
     * Used for bills opened from a data check: the header fields that define the bill's scope
     * become read-only, and the advsel and advadd buttons are hidden.
     */
    private void setVisibleAndEnableByDataCheck() {
        //设置画面件的一些可编辑性
        getView().setEnable(Boolean.FALSE, "billno", "analysissystem", "analysismodel", "createorg", "periodtype", "periodbasetype", "period");
        getView().setVisible(Boolean.FALSE, "advsel", "advadd");
    }

    /**
     * With no analysis model, the period is cleared. Otherwise FormPluginUtil sets periodbasetype
     * from the model using type "1" and the static baseEntityIdSet, which is shared by every
     * instance of this plugin. The period F7 is then filtered with the model's base filter of the
     * same type.
     */
    private void setPeriodBaseEntityId() {
        DynamicObject anaModel = (DynamicObject) getModel().getValue("analysismodel");
        if (anaModel == null) {
            getModel().setValue("period", null);
        } else {
            FormPluginUtil.setItemClassTypeEntityId(baseEntityIdSet, anaModel, "1", "periodbasetype", getModel(), getView());
            QFilter qFilter = FormPluginUtil.getBaseQFilter(anaModel, "1");
            ItemClassEdit period = getControl("period");
            period.setQFilter(qFilter);
        }
    }

    private void processDefaultData() {
        // The default system and model are filled first because setPeriodBaseEntityId reads the
        // analysis model.
        FormPluginUtil.processDefaultSysAndModel(getModel(), getView());
        setPeriodBaseEntityId();
        //如果传入了值，设置默认值
        String checkConditionId = (String) this.getView().getFormShowParameter().getCustomParam("checkconditionid");
        if (StringUtils.isNotEmpty(checkConditionId)) {
            // checkconditionid must hold a decimal long; any other text makes Long.parseLong
            // throw.
            getModel().setValue("checkconditionid", Long.parseLong(checkConditionId));
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //添加工具栏高级按钮点击事件监听器
        this.addItemClickListeners("advcontoolbarap");
        try {
            // initF7 runs inside a try so that a failure while wiring the F7 filters is shown as a
            // tip instead of breaking the form.
            initF7();
        } catch (Exception e) {        // 打印到对话框
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    private void initF7() {
        // Both values are read once, when the listeners are registered. The analysis model and
        // adjustment type lambdas use these captured values, while the period lambda reads the
        // model each time it is clicked.
        Object analysisSystem = getModel().getValue("analysissystem");
        Object analysisModel = getModel().getValue("analysismodel");

        BasedataEdit analysisSystemF7 = getControl("analysissystem");
        analysisSystemF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The query has an empty filter array, so the system F7 lists every analysis system
            // referenced by at least one pa_analysismodel row.
            DynamicObjectCollection analysisSystemColl = QueryServiceHelper.query("pa_analysismodel", "analysis_system", new QFilter[]{});
            Set<Long> collect = analysisSystemColl.stream().map(e -> e.getLong("analysis_system")).collect(Collectors.toSet());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("id", "in", collect);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

        BasedataEdit analysisModelF7 = getControl("analysismodel");
        analysisModelF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (analysisSystem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "PADataAdjustFormPlugin_0", "fi-pa-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Lists only models of the captured system. The currently chosen model is excluded,
            // and the list is further limited by PARuleHelper's period and date filters and by
            // AnalysisModelTable's table-created filter.
            QFilter qFilter = new QFilter("analysis_system", "=", ((DynamicObject) analysisSystem).get("id"));
            if (analysisModel != null){
                qFilter.and(new QFilter("id", "!=", ((DynamicObject) analysisModel).get("id")));
            }
            qFilter.and(PARuleHelper.getAnalysisPeriodFilter());
            qFilter.and(PARuleHelper.getDateTimeFilterInModel());
            qFilter.and(AnalysisModelTable.tableCreatedQFilter());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        BasedataEdit dataadjusttype = getControl("dataadjusttype");
        // The null check lets the form layout omit the dataadjusttype control. Types are then
        // limited to the captured analysis system.
        if (dataadjusttype != null) {
            dataadjusttype.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                if (analysisSystem == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "PADataAdjustFormPlugin_0", "fi-pa-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter("analysissystem", "=", ((DynamicObject) analysisSystem).get("id"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
        }
        BasedataEdit periodF7 = getControl("period");
        // The period F7 is only cancelled with a tip. It is otherwise unfiltered here, because
        // setPeriodBaseEntityId already put a filter on the control.
        periodF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject anaModel = (DynamicObject) getModel().getValue("analysismodel");
            if (anaModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "PADataAdjustFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();
        try {
            // Only the first change set entry is read, so a batch change is judged by its first
            // row.
            ChangeData changeData = evt.getChangeSet()[0];
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("summaryentry");
            switch (propertyName) {
                case "analysissystem":
                    // Emptying the analysis system is undone by writing the old value straight
                    // into the data entity and refreshing the control. No switch takes place.
                    if (newValue == null && oldValue != null) {
                        DynamicObject dataEntity = getModel().getDataEntity(true);
                        dataEntity.set("analysissystem", oldValue);
                        getView().updateView("analysissystem");
                        return;
                    }
                    // The switch result is handed back to the parent list, so without one the new
                    // system stays in the field but nothing is switched.
                    if (getView().getParentView() == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表已关闭，无法切换分析体系，请先打开调整单列表。", "PADataAdjustFormPlugin_4", "fi-pa-formplugin",
                                new Object[0]));
                        return;
                    }
                    if (entryEntity != null && (!entryEntity.isEmpty())) {
                        // The custom value is "propertyName,oldId", or "propertyName,0" when there
                        // was no old value. An example is "analysissystem,42", which
                        // confirmCallBack uses to restore 42 on No.
                        this.getView().showConfirm(ResManager
                                .loadKDString("切换分析体系清空调整表信息，是否继续？", "PADataAdjustFormPlugin_31", "fi-pa-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackAnalysis", this), null, propertyName + ',' + (oldValue == null ? "0" : ((DynamicObject) oldValue).get("id")));
                        return;
                    }
                    switchAnalysisSystem();
                    break;
                case "dataadjusttype":
                    if (getView().getParentView() == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表已关闭，无法切换调整单类型，请先打开调整单列表。", "PADataAdjustFormPlugin_32", "fi-pa-formplugin",
                                new Object[0]));
                        return;
                    }
                    if (entryEntity != null && (!entryEntity.isEmpty())) {
                        this.getView().showConfirm(ResManager
                                .loadKDString("切换调整单类型清空调整补录明细信息，是否继续？", "PADataAdjustFormPlugin_33", "fi-pa-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackDataAdjust", this), null, propertyName + ',' + (oldValue == null ? "0" : ((DynamicObject) oldValue).get("id")));
                        return;
                    }
                    switchDataAdjustType();
                    break;
                case "period":
                    // A confirm appears only when some summary row holds before-adjustment or
                    // after-adjustment rows. Summary rows with empty sub-entries let the period
                    // change pass silently.
                    boolean anyMatch = entryEntity.stream().anyMatch(r -> ((!r.getDynamicObjectCollection("beforeadjustentry").isEmpty())
                            || (!r.getDynamicObjectCollection("afteradjustentry").isEmpty())));
                    if (anyMatch) {
                        this.getView().showConfirm(ResManager
                                .loadKDString("切换期间会清空调整表信息，是否继续？", "PADataAdjustFormPlugin_3", "fi-pa-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackPeriod", this), null, propertyName + ',' + (oldValue == null ? "0" : ((DynamicObject) oldValue).get("id")));
                    }
                    break;
                case "periodbasetype":
                    // A new period base type makes the current period invalid, so the period is
                    // cleared in init mode and the panel is refreshed.
                    getModel().beginInit();
                    getModel().setValue("period", null);
                    getModel().endInit();
                    getView().updateView("fs_baseinfo");
                    break;
            }
        } catch (Exception e) {
            // 打印到对话框
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        try {
            // On Yes, each callback id resumes its action. On No, the three field switches restore
            // the old value. A No to the submit prompt does nothing, so the submit stays
            // cancelled.
            if (MessageBoxResult.Yes == messageBoxResult) {
                if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)) {
                    switchAnalysisSystem();
                } else if ("confirmCallbackSubmit".equalsIgnoreCase(actionId)) {
                    // The page cache mark tells the re-entered beforeDoOperation that the
                    // duplicate prompt has already been answered. invokeOperation then runs submit
                    // again.
                    this.getView().getPageCache().put("pageCacheSubmitMark", "mark");
                    this.getView().invokeOperation("submit");
                } else if ("confirmCallbackPeriod".equalsIgnoreCase(actionId)) {
                    // The summary entry and both adjustment sub-entries are cleared together, so
                    // no rows remain from the old period.
                    getModel().deleteEntryData("summaryentry");
                    getModel().deleteEntryData("beforeadjustentry");
                    getModel().deleteEntryData("afteradjustentry");
                } else if ("confirmCallbackDataAdjust".equalsIgnoreCase(actionId)) {
                    switchDataAdjustType();
                }
            } else if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)
                    || "confirmCallbackPeriod".equalsIgnoreCase(actionId)
                    || "confirmCallbackDataAdjust".equalsIgnoreCase(actionId)) {
                getModel().beginInit();
                String oldValue = messageBoxClosedEvent.getCustomVaule();
                // The custom value is split back into field key and old id. For example,
                // "period,1024" sets period to 1024L, and "dataadjusttype,0" sets null. This runs
                // in init mode so that the restore does not trigger propertyChanged again.
                String[] oldValueArr = oldValue.split(",");
                getModel().setValue(oldValueArr[0], "0".equals(oldValueArr[1]) ? null : Long.parseLong(oldValueArr[1]));
                getModel().endInit();
                getView().updateView("fs_baseinfo");
            }
        } catch (Exception e) {
            // 打印到对话框
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    private void switchAnalysisSystem() {
        // The new system's default model is always used, whatever model is currently set. The
        // period and creating org are passed through unchanged.
        DynamicObject anaSystem = (DynamicObject) getModel().getValue("analysissystem");
        if (anaSystem == null) {
            return;
        }
        DynamicObject anaModel = getAnalysisSystemDefaultModel(anaSystem.getPkValue());
        DataAdjustBaseInfo dataAdjustBaseInfo = new DataAdjustBaseInfo();
        dataAdjustBaseInfo.convertToLong(anaSystem, anaModel, (DynamicObject) getModel().getValue("period"), (DynamicObject) getModel().getValue("createorg"));
        // The close callback points the parent at the list plugin with action
        // "switchanalysismodel". The info is then returned and pushed to the parent view before
        // this form closes. The form closes even when there is no parent, in which case an error
        // is logged.
        this.getView().getFormShowParameter().setCloseCallBack(new CloseCallBack("kd.fi.pa.formplugin.PADataAdjustListPlugin", "switchanalysismodel"));
        this.getView().returnDataToParent(dataAdjustBaseInfo);
        this.getView().setReturnData(dataAdjustBaseInfo);
        if (this.getView().getParentView() != null) {
            this.getView().sendFormAction(this.getView().getParentView());
        } else {
            logger.error("parentview is null");
        }

        this.getView().close();
    }


    private void switchDataAdjustType() {
        DynamicObject anaSystem = (DynamicObject) getModel().getValue("analysissystem");
        if (anaSystem == null) {
            return;
        }

        // Unlike switchAnalysisSystem, this keeps the current model and falls back to the system
        // default only when none is set.
        Object anaModel = getModel().getValue("analysismodel");
        if (anaModel == null) {
            anaModel = getAnalysisSystemDefaultModel(anaSystem.getPkValue());
        }

        DataAdjustBaseInfo dataAdjustBaseInfo = new DataAdjustBaseInfo();
        dataAdjustBaseInfo.convertToLong(anaSystem, (DynamicObject) anaModel,
                (DynamicObject) getModel().getValue("period"),
                (DynamicObject) getModel().getValue("createorg"));
        // The adjustment type id is added only when a type is chosen. Cross-org and the
        // description always travel with the info as well.
        if(getModel().getValue("dataadjusttype") != null){
            dataAdjustBaseInfo.setAdjustType((Long)getModel().getValue("dataadjusttype_id"));
        }
        dataAdjustBaseInfo.setCrossOrg(getModel().getValue("crossorg"));
        dataAdjustBaseInfo.setAdjustDesc(getModel().getValue("adjustdesc"));
        this.getView().getFormShowParameter().setCloseCallBack(new CloseCallBack("kd.fi.pa.formplugin.PADataAdjustListPlugin", "switchanalysismodel"));
        this.getView().returnDataToParent(dataAdjustBaseInfo);
        this.getView().setReturnData(dataAdjustBaseInfo);
        if (this.getView().getParentView() != null) {
            this.getView().sendFormAction(this.getView().getParentView());
        } else {
            logger.error("parentview is null");
        }

        this.getView().close();
    }


    private DynamicObject getAnalysisSystemDefaultModel(Object anaSystemPk) {
        // The system is reloaded by pk. Its qualifying models are queried selecting only id,
        // ordered by number and limited to one, so the lowest number wins. For example, if M02 and
        // M01 both qualify, M01 is returned. When no model qualifies, the result is null.
        DynamicObject anaSystem = BusinessDataServiceHelper.loadSingleFromCache(anaSystemPk, "pa_anasystemsetting");
        DynamicObject[] anaModels = BusinessDataServiceHelper.load("pa_analysismodel", String.join(",", "id"),
                new QFilter[]
                        {new QFilter("analysis_system", "=", anaSystem.get("id")).and(enableFilter)
                                .and(PARuleHelper.getAnalysisPeriodFilter()).and(PARuleHelper.getDateTimeFilterInModel())
                                .and(AnalysisModelTable.tableCreatedQFilter())}, "number", 1);
        if (anaModels != null && anaModels.length != 0) {
            return anaModels[0];
        } else {
            return null;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        try {
            // 首先刷新缓存数据到后台模型中
            cacheDataFlushToModel(args);
            // Save, submit and unaudit are cancelled with a tip when ValidatorTipsUtil reports a
            // newer model version, or when the model's table uses ClickHouse.
            if ("save".equals(operateKey) || "submit".equals(operateKey) || "unaudit".equals(operateKey)) {
                DynamicObject analysisModel = (DynamicObject) getModel().getValue("analysismodel");
                if (analysisModel != null) {
                    long modelId = analysisModel.getLong("id");
                    String msg = ValidatorTipsUtil.isModelNewVersion(modelId);
                    if (StringUtils.isNotEmpty(msg)) {
                        this.getView().showTipNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                    AnalysisModelTable analysisModelTable = new AnalysisModelTable(modelId);
                    if (analysisModelTable.isUseCk()) {
                        this.getView().showTipNotification(ResManager.loadKDString("分析模型的数据库类型是ClickHouse，暂不支持此操作。", "PADataAdjustFormPlugin_2",
                                "fi-pa-formplugin", new Object[]{}));
                        args.setCancel(true);
                        return;
                    }
                }
            }

            if ("submit".equals(operateKey)) {
                //调整单提交校验是否存在重复调整的相关调整单
                FormOperate formOperate = (FormOperate) args.getSource();
                // Every submit carries the option variable isvalid = valid, including one
                // cancelled below.
                formOperate.getOption().setVariableValue("isvalid", "valid");
                //判断是否已经经过提示了
                String submitMark = this.getView().getPageCache().get("pageCacheSubmitMark");
                if (StringUtils.isEmpty(submitMark)) {
                    // Looks for other bills with the same system, model, org and period, with
                    // billstatus B, C or E and adjuststatus "1". A saved bill (non-zero id)
                    // excludes itself from the search. A match cancels this submit and asks for
                    // confirmation.
                    QFilter curFilter = new QFilter("analysissystem", "=", this.getModel().getValue("analysissystem_id"))
                            .and("analysismodel", "=", this.getModel().getValue("analysismodel_id"))
                            .and("createorg", "=", this.getModel().getValue("createorg_id"))
                            .and("period", "=", this.getModel().getValue("period_id"))
                            .and("billstatus", "in", new String[]{"B", "C", "E"})
                            .and("adjuststatus", "=", "1");
                    Object id = this.getModel().getValue("id");
                    if (id != null && Long.parseLong(id.toString()) != 0) {
                        curFilter.and("id", "!=", id);
                    }
                    boolean isExists = QueryServiceHelper.exists("pa_dataadjust", curFilter.toArray());
                    if (isExists) {
                        this.getView().showConfirm(ResManager.loadKDString("已经有在途或已审核但未调整实际数的调整单，是否继续？",
                                "PADataAdjustFormPlugin_20", "fi-pa-formplugin", new Object[]{}), MessageBoxOptions.YesNo,
                                ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackSubmit", this));
                        args.setCancel(true);
                    }

                } else {
                    // Second pass after a Yes: the mark is consumed and the submit proceeds
                    // without repeating the search. The next submit will check again.
                    this.getView().getPageCache().remove("pageCacheSubmitMark");
                }
            }
        } catch (Exception e) {
            // 打印到对话框
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * 点击操作按钮时，刷新最新的数据到后台
     *
     * @param args
     */
    private void cacheDataFlushToModel(BeforeDoOperationEventArgs args) {
        // For the listed operation types, each summary row and every row of each sub-entry named
        // by the keys of PADataAdjustDataUtil.RelOfEntryKeyAndBasedataId is flagged push-changed.
        // This is so their data reaches the backend model. Other operations leave the entries
        // untouched.
        Object source = args.getSource();
        if (source instanceof Save
                || source instanceof StatusConvert
                || source instanceof Modify
                || source instanceof Submit
                || source instanceof UnSubmit
                || source instanceof Audit
                || source instanceof UnAudit) {
            // 修改分录的ChangeSet属性，以保证数据刷新到后台模型中
            DynamicObjectCollection summaryEntry = this.getModel().getDataEntity(true).
                    getDynamicObjectCollection("summaryentry");
            for (DynamicObject summaryRow : summaryEntry) {
                Set<String> entryKeySet = PADataAdjustDataUtil.RelOfEntryKeyAndBasedataId.keySet();
                for (String entryKey : entryKeySet) {
                    summaryRow.getDataEntityState().setPushChanged(true);
                    DynamicObjectCollection subentryColl = summaryRow.getDynamicObjectCollection(entryKey);
                    for (DynamicObject subEntryRow : subentryColl) {
                        subEntryRow.getDataEntityState().setPushChanged(true);
                    }
                }

            }

        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful unaudit triggers the follow-up write.
        if ("unaudit".equals(operateKey) && operationResult.isSuccess()) {
            unauditUpdate(afterDoOperationEventArgs);
        }
    }

    /**
     * @Description: 反审核调整单成功后，更新单据数据
     * @param: afterDoOperationEventArgs
     * @return: void
     */
    public static void unauditUpdate(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Loads every successfully unaudited bill from cache and sets its adjuststatus to "1". All
        // of them are written in one BusinessDataWriter.update. The array is sized from the loaded
        // map, and when nothing loads, the write is skipped. The method is static, so it can be
        // called without an instance of this plugin.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        MainEntityType dataAdjustEntityType = EntityMetadataCache.getDataEntityType("pa_dataadjust");
        Map<Object, DynamicObject> dataAdjustMap = BusinessDataReader.loadFromCache(successPkIds.toArray(), dataAdjustEntityType);
        Collection<DynamicObject> values = dataAdjustMap.values();
        DynamicObject[] dynamicObjects = new DynamicObject[values.size()];
        int index = 0;
        for (DynamicObject value : values) {
            value.set("adjuststatus", "1");
            dynamicObjects[index] = value;
            index++;
        }
        if (dynamicObjects.length > 0) {
            BusinessDataWriter.update(dataAdjustEntityType, dynamicObjects);
        }
    }


}
