/*
 * Handles a period-type share factor bill, building on the shared share factor plugin. The share
 * factor and period pickers are narrowed by the analysis system and analysis model currently in
 * the model. If a required choice is missing, the pick is cancelled and a tip is shown. On load,
 * the plugin converts values and locks converted fields through ShareFactorConvertor. It also maps
 * the stored billstatus onto the view status before the parent binds data, and disables the
 * dimension and unit fields unless a custom parameter is present. It adds unitfield to the
 * old-value snapshot and clears dependent fields whenever a system or model change is confirmed.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.shareFactor.ShareFactorConvertor;

public class PAShareFactorPeriodFormPlugin extends PAShareFactorFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both fields are routed to the single beforeF7Select handler, which tells them apart by
        // property name.
        addBeforeF7SelectListener("sharefactor","period");
    }

    private void addBeforeF7SelectListener(String... fieldNames) {
        for (String fieldName : fieldNames) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(fieldName);
            // A name with no matching control on the form is skipped, so no listener is registered
            // for it.
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = getView();
        // The casts expect Long values; null and 0 are both treated as "not chosen" in the checks
        // below.
        Long analysisSystemId = (Long) model.getValue("analysis_system_id");
        Long analysisModelId = (Long) model.getValue("analysis_model_id");
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter listFilter = param.getListFilterParameter();
        QFilter filter;
        switch (key) {
            case "sharefactor":
                // The system is checked before the model, so when both are empty only the system
                // tip appears and the picker is cancelled.
                if (analysisSystemId == null || analysisSystemId == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAShareFactorPeriodFormPlugin_0", "fi-pa-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                if (analysisModelId == null || analysisModelId == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "PAShareFactorPeriodFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // The picker lists only period-type factors of the chosen system and model whose
                // share_factor_entry is null.
                filter = new QFilter("analysis_system", "=", analysisSystemId)
                        .and(new QFilter("analysis_model", "=", analysisModelId))
                        .and(new QFilter("factortype", "=", ShareFactorTypeEnum.PERIOD.getCode()))
                        .and(new QFilter("share_factor_entry", "is null", null));
                param.getListFilterParameter().setFilter(filter);
                break;
            case "period":
                if (analysisModelId == null || analysisModelId == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "PAShareFactorPeriodFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
                DynamicObjectCollection cols = analysisModel.getDynamicObjectCollection("dimension_entry");
                // The period dimension is the first dimension_entry row whose necessity_dim equals
                // the PERIOD code. If no row matches, the period picker keeps its default filter.
                DynamicObject periodObj =cols.stream().filter(dy -> DimensionNecessityEnum.PERIOD.getCode().equals(dy.getString("necessity_dim"))).findFirst().orElse(null);
                if(periodObj!=null) {
                    DynamicObject dimensionPeriod = periodObj.getDynamicObject("dimension");
                    String periodTypeField = dimensionPeriod.getString("typefield");
                    Long periodGroupId = (Long) dimensionPeriod.get("group_id");
                    // The filter is applied only when the type field name is non-empty and the
                    // group id is non-zero. For example, typefield "t" with group_id 5 gives the
                    // list filter t = 5.
                    if(periodTypeField!=null && !periodTypeField.isEmpty() && periodGroupId!=0)
                        listFilter.setFilter(new QFilter(periodTypeField,"=",periodGroupId));
                }
                break;
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ShareFactorConvertor.convertValue(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        // The status is remapped before the parent's afterBindData runs.
        this.setBillStatus();
        super.afterBindData(e);
        ShareFactorConvertor.lockConvertField(this.getView());
        baseViewControl();
    }

    /**
     * 屏蔽拆分维度和单位字段
     */
    private void baseViewControl() {
        IFormView view = this.getView();
        Object customParam = view.getFormShowParameter().getCustomParam("setsharefactor_period");
        // The fields are locked only when the form was opened without "setsharefactor_period"; any
        // non-null value leaves them editable.
        if(customParam==null)
            view.setEnable(false,"dimension","unitfield");
    }

    private void setBillStatus() {
        BillView view = (BillView) this.getView();
        BillShowParameter showParameter = (BillShowParameter) view.getFormShowParameter();
        IDataModel model = view.getModel();
        IDataEntityProperty property = model.getProperty("billstatus");
        // Remapping happens only when the model has a billstatus property and the view was not
        // opened as ADDNEW or VIEW. The mapping is: "A" becomes ADDNEW when the entity has no
        // primary key yet and EDIT otherwise; "B" becomes SUBMIT; "C" becomes AUDIT; any other
        // value becomes VIEW.
        if (property != null && !BillOperationStatus.ADDNEW.equals(showParameter.getBillStatus()) && !BillOperationStatus.VIEW.equals(showParameter.getBillStatus())) {
            String billStatus = (String)model.getValue("billstatus");
            if ("A".equals(billStatus)) {
                if (model.getDataEntity().getPkValue() == null) {
                    view.setBillStatus(BillOperationStatus.ADDNEW);
                } else {
                    view.setBillStatus(BillOperationStatus.EDIT);
                }
            } else if ("B".equals(billStatus)) {
                view.setBillStatus(BillOperationStatus.SUBMIT);
            } else if ("C".equals(billStatus)) {
                view.setBillStatus(BillOperationStatus.AUDIT);
            } else {
                view.setBillStatus(BillOperationStatus.VIEW);
            }
            // The show parameter is cached again after the status has been changed.
            view.cacheFormShowParameter();
        }
    }
    @Override
    protected String oldValueSnatShot(String key, Object oldValue) {
        String jsonStr = super.oldValueSnatShot(key, oldValue);
        JSONObject oldValueSnapShot;
        // The parent's snapshot JSON is extended rather than replaced; when the parent returns
        // null, the snapshot starts from an empty object.
        if (jsonStr == null)
            oldValueSnapShot=new JSONObject();
        else
            oldValueSnapShot = JSONObject.parseObject(jsonStr);
            // Despite the indentation, this runs in both branches, so the unitfield key is always
            // written: null when no unit is set, otherwise the unit's primary key.
            IDataModel model = this.getModel();
            DynamicObject unitfie= (DynamicObject) model.getValue("unitfield");
            if(unitfie == null)
                oldValueSnapShot.put("unitfield",null);
            else
                oldValueSnapShot.put("unitfield", unitfie.getPkValue());
        return oldValueSnapShot.toJSONString();
    }
    @Override
    protected void analysisModelConfirmChange(){
        super.analysisModelConfirmChange();
        IDataModel model = this.getModel();
        // The share factor and period pickers are filtered by the analysis model, so earlier picks
        // and the unit are cleared once the model change is confirmed.
        model.setValue("sharefactor", null);
        model.setValue("unitfield", null);
        model.setValue("period", null);
    }

    @Override
    protected void analysisSystemConfirmChange(){
        super.analysisSystemConfirmChange();
        IDataModel model = this.getModel();
        // The same dependent fields are cleared when the analysis system change is confirmed.
        model.setValue("sharefactor", null);
        model.setValue("unitfield", null);
        model.setValue("period", null);
    }
}
