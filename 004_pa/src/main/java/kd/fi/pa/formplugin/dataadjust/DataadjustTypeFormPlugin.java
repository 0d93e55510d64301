/*
 * Form plugin for a data adjustment type whose entry grid holds one configuration row per analysis
 * model. Each row holds the model, the pinned dimension and measure, and a data-range condition.
 * beforeF7Select filters the lookups for those three fields using the header analysis system and
 * the focused row's model. Changing the analysis system, or replacing a row's model, asks for
 * confirmation with the change carried as JSON in a ChangeDataDTO; confirmCallBack then either
 * clears the dependent data or restores the old value. The condition link opens a dialog whose
 * result comes back through closedCallBack and is written into the row.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.conf.DataConditionDialogPlugin;
import kd.fi.pa.dto.ChangeDataDTO;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * 数据调整类型表单插件
 *
 */
public class DataadjustTypeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
    private static final String FIELD_ANALYSIS_SYSTEM = "analysissystem";
    private static final String ENTRY_CONFIG_INFO = "entryentity";

    /**
     * Three fields of one condition: the description shown as a clickable link, the condition
     * value and its tag; clearing the description clears the other two.
     */
    private static final String ENTRY_F_CHECKCONDITION_DESC = "checkconditiondesc";
    private static final String ENTRY_F_CHECKCONDITION = "checkcondition";
    private static final String ENTRY_F_CHECKCONDITION_TAG = "checkcondition_tag";


    private static final String ENTRY_F_ANALMODEL = "analmodel";
    private static final String ENTRY_F_DIMENSION = "dimension";
    private static final String ENTRY_F_MEASURE = "measure";
    //设置数据范围条件按钮
    private static final String ACTIONID_SET_VALUE_BYDIALOG = "actionid_set_value_by_dialog";

    /**
     * Both confirm prompts share this callback id; the DTO's propName tells confirmCallBack which
     * prompt is being answered.
     */
    private static final String CALLBACKID_CHANGEDATA = "callbackid_changedata";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //设置值条件按钮监听
        this.addClickListeners(ENTRY_F_CHECKCONDITION_DESC);

        //分录分析模型、维度、度量F7开始监听;
        BasedataEdit analModel = (BasedataEdit) this.getControl(ENTRY_F_ANALMODEL);
        // One listener serves all three fields; beforeF7Select tells them apart by property name.
        analModel.addBeforeF7SelectListener(this);

        BasedataEdit dim = (BasedataEdit)this.getControl(ENTRY_F_DIMENSION);
        dim.addBeforeF7SelectListener(this);

        BasedataEdit mea = (BasedataEdit)this.getControl(ENTRY_F_MEASURE);
        mea.addBeforeF7SelectListener(this);

    }


    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long id = (Long) model.getValue("id");
        // New, unsaved records skip the reference check, so number and analysis system stay
        // editable until the type is saved and referenced.
        if (id != null && id != 0) {
            //如果调整类型已被引用，禁用编码和分析体系
            view.setEnable(!BaseDataRefrenceHelper.isRefrenced("pa_dataadjusttype", id), "number", FIELD_ANALYSIS_SYSTEM);
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            // In VIEW status the operatepanel is hidden, whatever the reference state.
            this.getView().setVisible(false, new String[]{"operatepanel"});
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        // Captures the property name with its old and new values; it is serialized into the
        // confirm so that the callback can complete or undo this exact change.
        ChangeDataDTO changeDataDTO  = new ChangeDataDTO(propName, e.getChangeSet());
        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_CHANGEDATA, this);
        String msg = "";
        switch (propName) {
            case FIELD_ANALYSIS_SYSTEM: {
                // With no configuration rows there is nothing to clear, so the new analysis system
                // is kept without asking.
                if(this.getModel().getEntryRowCount(ENTRY_CONFIG_INFO) == 0){
                    return;
                }
                msg = ResManager.loadKDString("切换分析体系会清空配置内容，是否继续？", "DataadjustTypeFormPlugin_0", "fi-pa-formplugin");
                this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Save, listener, null, SerializationUtils.toJsonString(changeDataDTO));
                break;
            }
            case ENTRY_F_ANALMODEL: {
                // Only a replacement asks: choosing a model in a row whose model was blank keeps
                // the value with no prompt and no clearing.
                if(StringUtils.isNotBlank(changeDataDTO.getOldValue())){
                    msg = ResManager.loadKDString("切换分析模型后，会清空该分录行的“置顶显示的维度”、“置顶显示的度量”、“允许调整的数据范围”等配置信息，请确认是否继续。",
                            "DataadjustTypeFormPlugin_1", "fi-pa-formplugin");
                    this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Save, listener, null, SerializationUtils.toJsonString(changeDataDTO));

                }
                break;
            }
            case ENTRY_F_CHECKCONDITION_DESC: {
                if(StringUtils.isBlank(changeDataDTO.getNewValue())){
                    // An emptied description also drops the condition and its tag, so no condition
                    // is kept without its text.
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION, null);
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION_TAG, null);
                }
                break;
            }
            default: break;
        }

    }
    /**
     * 调整类型页面确认提示事件处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (CALLBACKID_CHANGEDATA.equals(callBackId)) {
            String customVaule = event.getCustomVaule();
            // The values come back from JSON, so a base data value arrives as a Map and its id is
            // read from the "id" key.
            ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // Writes between beginInit and endInit count as initialization, so they do not
                // fire propertyChanged again and reopen the prompt; updateView then redraws the
                // changed controls.
                this.getModel().beginInit();
                if(FIELD_ANALYSIS_SYSTEM.equalsIgnoreCase(dto.getPropName())){
                    // Confirming an analysis system switch removes all configuration rows, because
                    // their models were chosen from the previous system.
                    this.getModel().deleteEntryData(ENTRY_CONFIG_INFO);
                }else if(ENTRY_F_ANALMODEL.equalsIgnoreCase(dto.getPropName())){
                    Map<?,?> newValue = (Map<?, ?>) dto.getNewValue();
                    if(newValue!=null){
                        this.getModel().setValue(ENTRY_F_ANALMODEL, newValue.get("id"));
                    }else{
                        this.getModel().setValue(ENTRY_F_ANALMODEL,null);
                    }
                    // After the model is set, the pinned dimension, the measure and the three
                    // condition fields are reset, because they were chosen for the previous model.
                    this.getModel().setValue(ENTRY_F_DIMENSION,null);
                    this.getModel().setValue(ENTRY_F_MEASURE,null);

                    this.getModel().setValue(ENTRY_F_CHECKCONDITION,null);
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION_DESC,null);
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION_TAG,null);

                }
                this.getModel().endInit();
                this.getView().updateView(ENTRY_CONFIG_INFO);
            } else {
                // Any answer other than Yes undoes the change by writing back the old value, or
                // its id when the old value is a Map.
                Object oldValue = dto.getOldValue();
                if(FIELD_ANALYSIS_SYSTEM.equalsIgnoreCase(dto.getPropName())){
                    this.getModel().beginInit();
                    if(oldValue instanceof Map){
                        this.getModel().setValue(dto.getPropName(), ((Map<?, ?>) oldValue).get("id"));
                    }else{
                        this.getModel().setValue(dto.getPropName(), oldValue);
                    }
                    this.getModel().endInit();
                    this.getView().updateView(FIELD_ANALYSIS_SYSTEM);
                }else if(ENTRY_F_ANALMODEL.equalsIgnoreCase(dto.getPropName())){
                    // The old model goes back into the row that has focus when the answer arrives.
                    int currentIndex = getFocusRowIndex();
                    this.getModel().beginInit();
                    if(oldValue instanceof Map){
                        this.getModel().setValue(dto.getPropName(), ((Map<?, ?>) oldValue).get("id"), currentIndex);
                    }else{
                       this.getModel().setValue(dto.getPropName(), oldValue, currentIndex);
                    }
                    this.getModel().endInit();
                    this.getView().updateView(ENTRY_CONFIG_INFO);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Every lookup works on the focused row; idx selects that row's model.
        int idx = getFocusRowIndex();
        Long analSysId = (Long) this.getModel().getValue("analysissystem_id");
        Long analModelId = (Long) this.getModel().getValue("analmodel_id", idx);
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();

        DynamicObjectCollection configCols = this.getModel().getEntryEntity(ENTRY_CONFIG_INFO);
        // Collects the models of all rows, the focused row included, so the model F7 never offers
        // a model that is already configured.
        Set<Long> existModelIds = new HashSet<>(configCols.size());
        for(DynamicObject dynamicObject : configCols){
            long modelId = dynamicObject.getLong("analmodel_id");
            existModelIds.add(modelId);
        }

        QFilter filter = null;
        //不能重复选同一个模型
        if(ENTRY_F_ANALMODEL.equalsIgnoreCase(key)){
            // Without a header analysis system there is nothing to filter models by, so the F7 is
            // cancelled with a tip.
            if(analSysId ==null || analSysId==0L){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。","DataadjustTypeFormPlugin_2", "fi-pa-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Model candidates are in the same analysis system, not used in any row, limited to
            // created tables, and pass PARuleHelper's period filter.
            filter = new QFilter("analysis_system", "=", analSysId).and("id","not in", existModelIds).and(AnalysisModelTable.tableCreatedQFilter().and(PARuleHelper.getOnlyPeriodFilter()));
        }else if(ENTRY_F_DIMENSION.equalsIgnoreCase(key)){
            if(analModelId ==null || analModelId==0L){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择该分录行的“分析模型”。","DataadjustTypeFormPlugin_3", "fi-pa-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Dimension candidates are the model's own dimensions minus its organization and
            // period dimensions; date-type dimensions are then filtered out.
            filter = new QFilter("system", "=", analSysId);
            List<Long> dimIdList = new ArrayList<>();
            DynamicObject analysisModel =  BusinessDataServiceHelper.loadSingleFromCache(analModelId, "pa_analysismodel");
            AnalysisModelDimension dimension = new AnalysisModelDimension(analysisModel);
            for (Map.Entry<String, Dimension> entry : dimension.getDimensionMap().entrySet()) {
                String k = entry.getKey();
                //排除组织、期间
                if(k.equalsIgnoreCase(dimension.getOrgDim().getNumber()) || k.equalsIgnoreCase(dimension.getPeriodDim().getNumber())) {
                    continue;
                }
                Dimension v = entry.getValue();
                dimIdList.add(v.getId());
            }
            // If the model has no other dimensions, the id restriction is skipped, so the list
            // shows every non-date dimension of the analysis system.
            if(!dimIdList.isEmpty()){
                filter.and(new QFilter("id", "in", dimIdList));
            }
            //过滤掉日期类型
            filter.and(PADimensionHelper.getNoDateTimeDimFilter());
        }else if(ENTRY_F_MEASURE.equalsIgnoreCase(key)){
            if(analModelId ==null || analModelId==0L){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择该分录行的“分析模型”。","DataadjustTypeFormPlugin_3", "fi-pa-formplugin"));
                evt.setCancel(true);
                return;
            }
            filter = new QFilter("system", "=", analSysId);
            DynamicObject analysisModelObj =  BusinessDataServiceHelper.loadSingleFromCache(analModelId, "pa_analysismodel");
            // Only measures whose numbers appear in the model's ordered measure list are offered.
            List<String> meaNumberList = (new AnalysisModelMeasure(analysisModelObj)).getOrdMeasureNumberList();
            filter.and(new QFilter("number","in",meaNumberList));
        }
        // Fields other than the three keep the lookup's default filter.
        if(filter!=null) {
            param.getListFilterParameter().setFilter(filter);
        }
    }



    /**
     * 按钮事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(ENTRY_F_CHECKCONDITION_DESC)) {
            // The condition belongs to the focused row, so that row must have a model before the
            // dialog opens.
            int idx = getFocusRowIndex();
            DynamicObject analModelObj = (DynamicObject) this.getModel().getValue(ENTRY_F_ANALMODEL, idx);
            if (analModelObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择该分录行的“分析模型”。","DataadjustTypeFormPlugin_3", "fi-pa-formplugin"));
                return;
            }
            try {
                DynamicObject analysisModel =  BusinessDataServiceHelper.loadSingleFromCache(analModelObj.getPkValue(), "pa_analysismodel");
                AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
                String periodNumber = analysisModelDimension.getPeriodDim().getNumber();
                // pickValue reads the current description and tag from the configuration entry, so
                // the dialog opens on the existing condition.
                TagTextFiledData data = new TagTextFiledData(ENTRY_F_CHECKCONDITION_DESC, ENTRY_F_CHECKCONDITION_TAG).pickValue(this.getModel(), ENTRY_CONFIG_INFO);
                data.getParams().put("model",analModelObj.getPkValue());
                //设置排除的维度，过滤值
                data.getParams().put("exclude",Collections.singletonList(periodNumber));

                data.setCaption(ResManager.loadKDString("数据范围设定","DataadjustTypeFormPlugin_5", "fi-pa-formplugin"));
                DataConditionDialogPlugin.openBy(this, data, ACTIONID_SET_VALUE_BYDIALOG);
            } catch (Exception ex) {
                // Errors while loading the model or opening the dialog are shown as a tip instead
                // of propagating.
                ViewHelper.showTip(getView(), ex);
            }
        }
    }
    /**
     * 回调处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // A null return leaves the row unchanged; otherwise fillValue writes the chosen condition
        // back through the model.
        if(ACTIONID_SET_VALUE_BYDIALOG.equals(actionId) && event.getReturnData()!=null){
            TagTextFiledData data = (TagTextFiledData) event.getReturnData();
            if (null != data) {
                data.fillValue(this.getModel());
            }
        }
    }


    protected int getFocusRowIndex() {
        // Returns the focus row of the entry grid; every per-row read and write in this plugin
        // uses it.
        return ((EntryGrid) this.getControl(ENTRY_CONFIG_INFO)).getEntryState().getFocusRow();
    }

}
