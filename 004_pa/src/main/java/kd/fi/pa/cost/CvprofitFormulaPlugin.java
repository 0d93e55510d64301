/*
 * Modal dialog for editing a formula as entry rows, each row with a lookup on "m" and an optional
 * dimension filter held in "dt"/"df", returned as display text and a serialized tag. openBy passes
 * the model id, use org and previous tag; createNewData rebuilds rows from the tag's
 * "formulaMapList". Clicking "dt" opens CvprofitFilterDialogPlugin for the current row, and its
 * result is written back through closedCallBack. On OK the rows are turned into maps,
 * Formula.create supplies the text and Formula.createTag the value.
 */
package kd.fi.pa.cost;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.cost.formula.Factor;
import kd.fi.pa.cost.formula.Formula;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.utils.PAUtil;

public class CvprofitFormulaPlugin extends CvprofitSetDialogPlugin{

    private static final Log logger = LogFactory.getLog(CvprofitFormulaPlugin.class);
    private static final String FORMID = "pa_cvprofitformula";
    /**
     * 公式弹框传入的参数
     */
    private static final String P_VALUE = "set_value";
    /**
     * 维度参照弹框 - 动作标识
     */
    private static final String ACTIONID_set_filter = "actionid_set_filter";
    /**
     * 分录标识
     */
    private static final String ENTRY_ENTRYENTITY = "entryentity";

    public static void openBy(AbstractFormPlugin plugin, Object modelPkId, Object value, String useOrgId, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCustomParam("model", modelPkId);
        fsp.setCustomParam("useOrgId", useOrgId);
        fsp.setCustomParam(P_VALUE, value);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        fsp.setStatus(plugin.getView().getFormShowParameter().getStatus());
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit measure = this.getControl("m");

        // With no model object the lookup is cancelled; otherwise choices are limited to the ids
        // of the measures in the model's "measure_entry".
        measure.addBeforeF7SelectListener(event->{
            DynamicObject dy = this.getModelDynamicObject();
            if (dy ==null){
                event.setCancel(true);
                return;
            }
            //选取分析模型的核算指标
            Set<Object> collect = dy.getDynamicObjectCollection("measure_entry").stream().map(dynamicObject -> dynamicObject.getDynamicObject("measure").getPkValue()).collect(Collectors.toSet());

            event.getCustomQFilters().add(new QFilter("id","in",collect));
        });
        //单据查看状态
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // In view status a cell click on "dt" only opens the filter dialog to show an existing
        // condition; in other statuses "dt" gets a click listener handled in click().
        if (OperationStatus.VIEW.equals(status)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            entryGrid.addCellClickListener(new CellClickListener() {
                @Override
                public void cellClick(CellClickEvent evt) {
                    String fieldKey = evt.getFieldKey();
                    if (Objects.equals(fieldKey, "dt")) {
                        openSetDimensionFilter(true);
                    }
                }

                @Override
                public void cellDoubleClick(CellClickEvent evt) {
                }
            });
        } else {
            addClickListeners("dt");
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // Errors while rebuilding rows are logged and shown as a tip, so the form still opens.
        try {
            super.createNewData(e);
            this.reloadData(e.getDataEntity());
        } catch (Exception ex) {
            logger.error("加载分析模型取值发生错误", ex);
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * 反序列化回显
     */
    private void reloadData(Object dataEntity) {
        // For each map in "formulaMapList" a new row is added, and each property whose name has a
        // non-null entry is filled. Base-data properties go through setFieldValue with the data
        // model so the reference is resolved, others use setValueFast.
        if (dataEntity instanceof DynamicObject) {
            String evaluation_tag = (String) this.getView().getFormShowParameter().getCustomParam("set_value");
            if (StringUtils.isNotEmpty(evaluation_tag)) {
                Map<String, Object> tagMap = PAUtil.cast(SerializationUtils.fromJsonString(evaluation_tag, Map.class));
                List<Map<String, Object>> list = PAUtil.cast(tagMap.get("formulaMapList"));
                DynamicObjectCollection collection = ((DynamicObject) dataEntity).getDynamicObjectCollection(ENTRY_ENTRYENTITY);
                for (Object row : list) {
                    Map<String, Object> map = PAUtil.cast(row);
                    DynamicObject dynamicObject = collection.addNew();
                    DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                    for (IDataEntityProperty property : properties) {
                        Object object = map.get(property.getName());
                        if (object != null) {
                            if (property instanceof BasedataProp) {
                                ((BasedataProp)property).setFieldValue(this.getModel(), dynamicObject, object);
                            } else {
                                property.setValueFast(dynamicObject, object);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "dt")) {
            // When "dt" is cleared, "df" on the entry's current row is cleared too, so no
            // condition value remains without its text.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newValue)) {
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTRYENTITY);
                this.getModel().setValue("df", null, rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("dt".equals(control.getKey())) {
            openSetDimensionFilter(false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only results from the filter dialog with non-null data are handled; fillValue writes
        // them into the entry.
        if (ACTIONID_set_filter.equals(actionId) && event.getReturnData() != null) {
            TagTextFiledData data = PAUtil.cast(event.getReturnData());
            if (data != null) {
                data.fillValue(this.getModel(), ENTRY_ENTRYENTITY);
            }
        }
    }

    @Override
    protected void btnOk() {
        // Failures in converting rows or building the formula are shown as a tip and the dialog
        // stays open.
        TagTextFiledData data = new TagTextFiledData("evaluation");
        try {
            Long fmodel = getFmodel();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTRYENTITY);
            List<Map<String, Object>> mapList = CvprofitBusinessHelper.formulaEntryToMapList(entryEntity);
            Factor factor = Formula.create(fmodel, mapList);
            data.setText(factor.toString());
            data.setValue(Formula.createTag(fmodel, mapList));
        } catch (Exception exception) {
            this.getView().showTipNotification(exception.getMessage());
            return;
        }
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
    /**
     * 维度值选择设置
     *
     * @param view 是否仅查看
     */
    private void openSetDimensionFilter(boolean view) {
        // pickValue reads the current row's "dt"/"df"; in view mode an empty value means there is
        // no condition to show, so no dialog opens.
        TagTextFiledData data = new TagTextFiledData("dt", "df").pickValue(this.getModel(), ENTRY_ENTRYENTITY);
        if (view && StringUtils.isEmpty(data.getValue())) {
            return;
        }
        CvprofitFilterDialogPlugin.openBy(this, getFmodel(), data.getValue(), String.valueOf(getUseOrg()), ACTIONID_set_filter);
    }
}
