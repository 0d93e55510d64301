/*
 * Builds, from one analysis model record, the field description that after-adjustment entry rows
 * need: which dimensions and measures appear, which properties must be filled, and which extra
 * filter limits each dimension's lookup. All state is computed once in the private constructor
 * reached through create, and the getters then expose it. getField resolves a dimension or measure
 * number to the matching property of the model's summary entity. The model's dimensions come
 * first, in entry order, then its ordinary measures, and modelFields lists them in that same
 * order.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 调整后录入分录data struct
 */
public class PADataAdjustAfterModel {

    /**
     * 维度中的核算主题组织
     */
    private DynamicObject orgField = null;
    /**
     * 维度中的期间
     */
    private DynamicObject periodField = null;
    /**
     * 维度核算主题科目
     */
    private DynamicObject accountField = null;

    /**
     * Group id of the period dimension; it is the value compared in that dimension's type filter.
     */
    private Object periodTypeId;

    /**
     * Group id of the account dimension; when it is set and the dimension names a type field, the
     * account filter also requires that field to equal it.
     */
    private Object accountTableId;

    /**
     * Dimension records keyed by dimension number, in the order of the model's dimension entry.
     */
    private Map<String, DynamicObject> dimensions = new LinkedHashMap<>();

    /**
     * Holds only measures whose measure type is ORDINARY, keyed by measure number.
     */
    private Map<String, DynamicObject> measures = new LinkedHashMap<>();

    /**
     * Fields of the summary entity built for the model, keyed by name, so dimension and measure
     * numbers are looked up here as field names.
     */
    private Map<String, IDataEntityProperty> allFields;

    private List<IDataEntityProperty> modelFields;

    /**
     * Numbers of the org, period and account dimensions plus the field name of each ordinary
     * measure.
     */
    private Set<String> mustInputProps = new HashSet<>(16);

    /**
     * Extra lookup filters, present only for the dimensions marked as org, period or account.
     */
    private Map<String, QFilter> qFilterMap = new HashMap<>(16);

    public static PADataAdjustAfterModel create(Object pk) {
        if (pk == null) {
            throw new KDBizException("model pkValue is null");
        }
        // Loads the full analysis model record for the key; everything the constructor reads comes
        // from its dimension and measure entries.
        DynamicObject dataType = BusinessDataServiceHelper.loadSingle(pk, "pa_analysismodel");
        return new PADataAdjustAfterModel(dataType);
    }

    private PADataAdjustAfterModel(DynamicObject analysisModel) {

        DynamicObjectCollection entry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dyn : entry) {
            DynamicObject dimension = dyn.getDynamicObject("dimension");
            String necessity = dyn.getString("necessity_dim");
            String number = dimension.getString("number");
            // Necessity code "0" marks the org dimension, "1" the period and "2" the account
            // dimension; any other code only adds the dimension to the map. If several rows share
            // a code, the last one sets the field and group id.
            if ("0".equals(necessity)) {
                orgField = dimension;
                mustInputProps.add(number);
                this.qFilterMap.put(number, new QFilter("enable", "=", "1"));
            }
            if ("1".equals(necessity)) {
                periodField = dimension;
                mustInputProps.add(number);
                periodTypeId = dimension.get("group_id");
                // The period filter compares the dimension's typefield column with the period
                // group id.
                this.qFilterMap.put(number, new QFilter(dimension.getString("typefield"), "=", this.periodTypeId));
            }
            if ("2".equals(necessity)) {
                accountField = dimension;
                mustInputProps.add(number);
                accountTableId = dimension.get("group_id");
                QFilter qFilter = new QFilter("enable", "=", "1");
                String typeField = dimension.getString("typefield");
                // Without a type field or a group id the account filter stays as enable = 1 alone.
                if (StringUtils.isNotEmpty(typeField) && null != accountTableId) {
                    qFilter = qFilter.and(new QFilter(typeField, "=", accountTableId));
                }
                this.qFilterMap.put(number, qFilter);
            }
            dimensions.put(number, dimension);
        }
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        for (DynamicObject dyn : measureEntry) {
            DynamicObject measure = dyn.getDynamicObject("measure");
            if (MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getString("measuretype"))) {
                measures.put(measure.getString("number"), measure);
            }
        }
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
        // The field list comes from the summary entity whose number AnalysisModelTable derives
        // from the model, not from the model record.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(analysisModelTable.buildSummaryEntityNum());

        allFields = dataEntityType.getFields();

        modelFields = new ArrayList<>(dimensions.size() + measures.size());

        for (Map.Entry<String, DynamicObject> objectEntry : dimensions.entrySet()) {
            String key = objectEntry.getKey();
            // getField gives null when the summary entity has no field with this number, and that
            // value is still added to modelFields.
            IDataEntityProperty field = getField(key);
            modelFields.add(field);
        }
        for (Map.Entry<String, DynamicObject> objectEntry : measures.entrySet()) {
            String key = objectEntry.getKey();
            IDataEntityProperty field = getField(key);
            // Each ordinary measure needs a matching summary field, because its name is read here
            // to mark it as must-input.
            this.mustInputProps.add(field.getName());
            modelFields.add(field);
        }
    }

    /**
     * 维度组织字段
     */
    public DynamicObject getOrgField() {
        return orgField;
    }

    /**
     * 获取指标模型维度对应的来源
     */
    public String getDimensionSourceNumber(String number) {
        DynamicObject dynamicObject = dimensions.get(number);
        if (dynamicObject == null) {
            return null;
        }
        DimensionTypeEnum typeEnum = getDimensionTypeEnum(dynamicObject);
        // DATABASE dimensions give the number of their source entity, ASSISTANTDATA dimensions the
        // fixed assistant data detail entity, and other types null.
        switch (typeEnum) {
            case DATABASE:
                return dynamicObject.getDynamicObject("dimensionsource").getString("number");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            default:
                return null;
        }
    }

    private DimensionTypeEnum getDimensionTypeEnum(DynamicObject dynamicObject) {
        return DimensionTypeEnum.getEnum(dynamicObject.getString("dimensiontype"));
    }

    /**
     * 辅助资料类型的id
     */
    public Long getAssistantDataTypeId(String number) {
        DynamicObject dimension = dimensions.get(number);
        if (dimension == null) return null;
        DimensionTypeEnum typeEnum = getDimensionTypeEnum(dimension);
        if (typeEnum == DimensionTypeEnum.ASSISTANTDATA) {
            // The id of the dimension's assistant data source is the group that
            // getDimExtendQFilter filters on.
            return dimension.getDynamicObject("assistantsource").getLong("id");
        }
        return null;
    }

    /**
     * 获取基础资料维度的 额外过滤条件
     */
    public QFilter getDimExtendQFilter(String number) {
        DynamicObject dimension = dimensions.get(number);
        if (dimension == null) return null;
        DimensionTypeEnum typeEnum = getDimensionTypeEnum(dimension);
        // DATABASE dimensions get the filter stored for org, period or account and null otherwise;
        // ASSISTANTDATA dimensions are limited to the group equal to their assistant data type id.
        switch (typeEnum) {
            case DATABASE:
                QFilter qFilter = this.qFilterMap.get(number);
                if (qFilter != null) return qFilter;
                return null;
            case ASSISTANTDATA:
                return new QFilter("group", "=", getAssistantDataTypeId(number));
            default:
                return null;
        }
    }

    public DynamicObject getPeriodField() {
        return periodField;
    }

    public DynamicObject getAccountField() {
        return accountField;
    }

    public Object getPeriodTypeId() {
        return periodTypeId;
    }

    public Object getAccountTableId() {
        return accountTableId;
    }

    /**
     * The getters hand out the live maps, list and set, so a caller's change alters this model.
     */
    public Map<String, DynamicObject> getDimensions() {
        return dimensions;
    }

    public Map<String, DynamicObject> getMeasures() {
        return measures;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    public final IDataEntityProperty getField(String number) {
        return allFields.get(number);
    }

    public List<IDataEntityProperty> getModelFields() {
        return modelFields;
    }

    public Set<String> getMustInputProps() {
        return mustInputProps;
    }

    /**
     * Lets a caller mark further properties as must-input after construction.
     */
    public void addMustInputProp(String number) {
        this.mustInputProps.add(number);
    }
}
