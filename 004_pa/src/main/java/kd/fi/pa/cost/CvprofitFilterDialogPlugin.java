/*
 * Modal dialog that lets a user build a filter over the dimensions of a multi-dimensional analysis
 * model and hand it back to the caller as display text plus condition JSON. A caller opens it
 * through openBy, which passes the model id, the use-org id and any earlier condition JSON as
 * custom parameters and registers a close callback. After data binding, the filter grid is limited
 * to the model's dimension fields other than org and period, each column's compare types are
 * pruned by field type, and the earlier condition is restored. F7 lookups in the grid are narrowed
 * by a per-dimension QFilter and the use org. On OK the condition is built, each ".name" row is
 * checked, and the result is returned before the dialog closes.
 */
package kd.fi.pa.cost;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.cost.data.CvprofitModel;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.helper.ModelCommonServiceHelper;
import kd.fi.pa.utils.PAUtil;

/**
 * 多维分析模型维度过滤条件设置弹框
 */
public class CvprofitFilterDialogPlugin extends CvprofitSetDialogPlugin {

    private static final Log logger = LogFactory.getLog(CvprofitFilterDialogPlugin.class);
    private static final String FORMID = "pa_cvprofitfilterdialog";

    private static final String CTRL_FILTERGRIDAP = "filtergridap";
    private static final String P_VALUE = "setvalue";

    /**
     * Compare-type ids removed from every non-datetime column; ids "21" and "36" are also in
     * datetimeSet, so datetime columns keep them while other columns lose them.
     */
    private static final Set<String> set = new HashSet<>();
    /**
     * For datetime columns this works as a whitelist: only compare types whose id is in this set
     * stay available.
     */
    private static final Set<String> datetimeSet = new HashSet<>();

    static {
        set.add("60");
        set.add("211");
        set.add("21");
        set.add("36");
        set.add("19");
        set.add("65");
        set.add("-1");
        set.add("-2");
        set.add("-3");
        set.add("-4");
        datetimeSet.add("501");
        datetimeSet.add("502");
        datetimeSet.add("1");
        datetimeSet.add("67");
        datetimeSet.add("21");
        datetimeSet.add("36");
    }

    /**
     * The caller's view status is copied so the dialog opens in the same status, and the result
     * comes back to the caller's closedCallBack under actionId.
     */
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
        FilterGrid filterGrid = getControl(CTRL_FILTERGRIDAP);
        // Runs before each F7 lookup in a filter row, adding the dimension's own filter when there
        // is one and always setting the use org.
        filterGrid.addBeforeF7SelectListener(evt -> {
            QFilter qFilter = getDimensionTypeQFilter(evt.getFieldName());
            if (qFilter != null) {
                evt.addCustomQFilter(qFilter);
            }
            evt.setUseOrgId(getUseOrg());
        });
    }

    /**
     * 获取自定义F7字段查询条件
     */
    public QFilter getDimensionTypeQFilter(String fieldName) {
        // The field name must contain a dot; the part before the last dot is the dimension number,
        // e.g. "customer.name" gives "customer".
        String dimensionNumber = fieldName.substring(0, fieldName.lastIndexOf("."));
        Long fmodel = getFmodel();
        CvprofitModel model = CvprofitModel.create(fmodel);
        DynamicObject dimension = model.getDimension(dimensionNumber);
        return CvprofitBusinessHelper.getQFilterByDimension(dimension);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id passed by openBy is set into the "model" field, then read back as a
        // DynamicObject so its table number can be shown.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("model");
        this.getModel().setValue("model", customParam);
        DynamicObject value = (DynamicObject) this.getModel().getValue("model");
        this.getModel().setValue("tablenumberview", ModelCommonServiceHelper.getTableNumber(value));
    }

    @Override
    public void afterBindData(EventObject e) {
        // The grid columns and value are set up after binding so they sit on top of the bound
        // data.
        setInitFilterGridCondition();
    }

    /**
     * Builds one filter column per dimension of the model's entity and restores the condition
     * passed in by the caller.
     */
    private void setInitFilterGridCondition() {
        CvprofitModel model = CvprofitModel.create(getFmodel());
        String entityNumber = model.getEntitynumber();
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        filterGrid.setEntityNumber(entityNumber);
        // Keyed by dimension field and insertion-ordered, so the grid keeps metadata order with at
        // most one column per dimension.
        Map<String, Map<String, Object>> colMap = new LinkedHashMap<>(10);
        // 数据集设置的维度
        Map<String, String> dimensionsMap = model.getDimensionsMap();
        // Org and period dimensions are left out, so no filter column is offered for them.
        Set<String> dfieldNameSet = dimensionsMap.keySet().stream().filter(s -> !Objects.equals(s, model.getOrgNumber()) && !Objects.equals(s, model.getPeriodNumber())).collect(Collectors.toSet());
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<Map<String, Object>> allFilterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        for (Map<String, Object> fc: allFilterColumns) {
            String fieldName = String.valueOf(fc.get("fieldName"));
            String fieldCaption = (String) fc.get("fieldCaption");
            // A column whose field is itself a dimension is kept as it is, with pruned compare
            // types.
            if (dfieldNameSet.contains(fieldName)) {
                clearSomeCpOption(fc);
                colMap.put(fieldName, fc);
                continue;
            }
            // 维度基础资料属性处理
            int charIndex = fieldName.lastIndexOf('.');
            // Without a dot the whole name is the base field, so it simply fails the dimension
            // check below.
            String baseField = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
            // Only the name, number or longnumber sub-properties of a dimension's base data become
            // its column, with the caption cut before its first dot so it reads as the dimension
            // itself.
            if (dfieldNameSet.contains(baseField) && (fieldName.endsWith(".name") || fieldName.endsWith(".number") || fieldName.endsWith(".longnumber"))) {
                String baseFieldCaption = fieldCaption.substring(0, fieldCaption.indexOf('.'));
                fc.put("fieldCaption", baseFieldCaption);
                clearSomeCpOption(fc);
                Map<String, Object> map = colMap.get(baseField);
                // The first sub-property seen claims the dimension; a later ".name" replaces it.
                // For example, "customer.number" followed by "customer.name" leaves the name
                // column.
                if (map != null) {
                    if (fieldName.endsWith(".name")) {
                        colMap.put(baseField, fc);
                    }
                } else {
                    colMap.put(baseField, fc);
                }
            }
        }
        filterGrid.setFilterColumns(new ArrayList<>(colMap.values()));
        // A condition saved earlier is deserialized and put back into the grid so the user edits
        // it instead of starting over.
        String conditionJson = (String) this.getView().getFormShowParameter().getCustomParam(P_VALUE);
        if (StringUtils.isNotBlank(conditionJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        // Pushes the new columns and value to the client control.
        this.getView().updateView(CTRL_FILTERGRIDAP);
    }

    /**
     * 根据字段类型细化一些比较类型
     */
    private void clearSomeCpOption(Map<String, Object> fc) {
        List<CompareTypeDto> list = PAUtil.cast(fc.get("compareTypes"));
        if ("datetime".equals(fc.getOrDefault("type", ""))) {
            if (list != null) {
                list.removeIf(dto -> !datetimeSet.contains(dto.getId()));
            }
        } else {
            if (list != null) {
                list.removeIf(dto -> set.contains(dto.getId()));
            }
        }
    }

    @Override
    protected void btnOk() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        String entityNumber = filterGrid.getEntityNumber();
        TagTextFiledData data = new TagTextFiledData("dt", "df");
        if (StringUtils.isNotEmpty(entityNumber)) {
            try {
                // 条件对象
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                // The builder turns the grid condition into filter text, which is stored back on
                // the condition before serializing so the JSON carries it.
                FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true);
                filterBuilder.buildFilter(false);
                filterGridState.getFilterCondition().setFilter(filterBuilder.getFilterObject().getFilter());

                FilterCondition filterCondition = filterGridState.getFilterCondition();
                // 条件对象node，先保存为json
                String conditionJson = SerializationUtils.toJsonString(filterCondition);
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                if (!filterRow.isEmpty()) {
                    CvprofitModel model = CvprofitModel.create(getFmodel());
                    for (SimpleFilterRow row : filterRow) {
                        String fieldName = row.getFieldName();
                        String compareType = row.getCompareType();
                        // For ".name" rows, apart from compare types "9" and "37", every entered
                        // value must resolve to a base-data id. A count mismatch means a value no
                        // longer matches any record, so the dimension's caption is shown and the
                        // dialog stays open.
                        if (fieldName.endsWith(".name") && !"9".equals(compareType) && !"37".equals(compareType)
                                && (row.getValue().size() != row.getBaseDataIds().size())) {
                            // The base field here is taken up to the first dot, looked up in the
                            // model's dimension map to get the name used in the message.
                            int charIndex = fieldName.indexOf('.');
                            String baseField = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
                            String name = model.getDimensionsMap().get(baseField);
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”的条件值失效或错误，请重新选择。", "CvprofitFilterDialogPlugin_0", "fi-pa-formplugin"), name));
                            return;
                        }
                    }
                }
                String desc = filterCondition.getFilter();
                // Display text is capped at 200 characters; a 350-character filter keeps its first
                // 200, while the full condition stays in the JSON value.
                data.setText(desc.substring(0, Math.min(desc.length(), 200)));
                data.setValue(conditionJson);
            } catch (Exception ex) {
                logger.error("pa.fas.fasfilterdialogplugin", ex);
                this.getView().showTipNotification(ex.getMessage());
                return;
            }
        }
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

}
