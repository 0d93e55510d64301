/*
 * Builds an in-memory view of an analysis model record, giving the fields to read, which of them
 * are required and how each dimension's values are looked up. The constructor walks the dimension
 * entries, picks out the organization, period and account dimensions by their necessity code and
 * stores their value filters and required numbers. It then keeps the ordinary measures and
 * resolves every dimension and measure number to a field of the model's summary entity to fill
 * modelFields. When an adjust type id is given, modelFields is then reordered from that adjust
 * type's settings. The lookup methods all key on the dimension number held in dimensions.
 */
package kd.fi.pa.formplugin.excel.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.dto.DataAdjustTypeDTO;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.helper.DataAdjustTypeHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;

public class AnalysisModelDTO {

    private static final Log log = LogFactory.getLog(AnalysisModelDTO.class);

    // 组织
    private DynamicObject orgField = null;
    // 期间
    private DynamicObject periodField = null;
    // 科目
    private DynamicObject accountField = null;

    // 期间类型id
    private Object periodTypeId;
    // 科目表id
    private Object accountTableId;

    // 所有的维度
    private Map<String, DynamicObject> dimensions = new LinkedHashMap<>();
    // 非公式度量
    private Map<String, DynamicObject> measures = new LinkedHashMap<>();
    /**
     * Fields of the summary entity, keyed by name; getField relies on dimension and measure
     * numbers matching these names.
     */
    private Map<String, IDataEntityProperty> allFields;
    // 模型中的所有字段: 有顺序
    private List<IDataEntityProperty> modelFields;
    // 必填的字段
    private Set<String> mustInputProps = new HashSet<>(24);
    // 维度编码 -> 维度取值的过滤条件
    private Map<String, QFilter> qFilterMap = new HashMap<>();

    public static AnalysisModelDTO create(Object pkValue) {
        return create(null, pkValue);
    }

    /**
     * Loads the model record through the cache and builds the view; a null adjustTypeId leaves
     * modelFields in entry order, unsorted.
     */
    public static AnalysisModelDTO create(Long adjustTypeId, Object pkValue) {
        if (pkValue == null) {
            throw new KDBizException("model pkValue is null");
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_analysismodel");
        return new AnalysisModelDTO(adjustTypeId, dynamicObject);
    }

    public AnalysisModelDTO(DynamicObject analysisModel) {
        this(null, analysisModel);
    }

    /**
     * Dimensions are read before measures, so modelFields lists every dimension ahead of every
     * measure; allFields must be filled before the getField calls below.
     */
    public AnalysisModelDTO(Long adjustTypeId, DynamicObject analysisModel) {
        if (analysisModel == null) {
            throw new KDBizException("analysisModel is null");
        }
        // 第一步 加载维度
        // 1. 加载维度字段
        DynamicObjectCollection entry = analysisModel.getDynamicObjectCollection("dimension_entry");
        // Codes "0", "1" and "2" pick the organization, period and account dimensions; an entry
        // with any other code is still added to dimensions but gets no filter and is not required.
        // If two entries share a code, the later one replaces the stored field.
        for (DynamicObject dyn : entry) {
            DynamicObject dimension = dyn.getDynamicObject("dimension");
            String necessity = dyn.getString("necessity_dim");
            String number = dimension.getString("number");
            // 组织
            if ("0".equals(necessity)) {
                orgField = dimension;
                mustInputProps.add(number);
                // 组织需要使用的过滤条件
                qFilterMap.put(number, new QFilter("enable", "=", "1"));
            }
            // 期间
            if ("1".equals(necessity)) {
                periodField = dimension;
                mustInputProps.add(number);
                // The period filter matches the column named by typefield against the period type
                // id taken from group_id.
                periodTypeId = dimension.get("group_id");
                qFilterMap.put(number, new QFilter(dimension.getString("typefield"), "=", periodTypeId));
            }
            // 科目
            if ("2".equals(necessity)) {
                accountField = dimension;
                mustInputProps.add(number);
                accountTableId = dimension.get("group_id");
                // 科目需要使用的过滤条件
                QFilter qFilter = new QFilter("enable", "=", "1");

                String typeField = dimension.getString("typefield");
                // The account-table condition is added only when typefield is non-empty and
                // group_id is non-null; otherwise only enable = 1 applies.
                if (StringUtils.isNotEmpty(typeField) && null != accountTableId) {
                    qFilter = qFilter.and(new QFilter(typeField, "=", accountTableId));
                }
                qFilterMap.put(number, qFilter);
            }
            // 添加维度
            dimensions.put(number, dimension);
        }
        // 2. 加载度量字段 // 非公式度量
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        for (DynamicObject dyn : measureEntry) {
            DynamicObject measure = dyn.getDynamicObject("measure");
            // Only ORDINARY measures are kept; measures of any other type are left out of measures
            // and modelFields.
            if (MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getString("measuretype"))) {
                measures.put(measure.getString("number"), measure);
            }
        }
        DataAdjustTypeDTO dataAdjustTypeDTO = DataAdjustTypeHelper.queryModelSetting(adjustTypeId, (Long) analysisModel.getPkValue());
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
        // The summary entity number comes from the model table, and its metadata supplies every
        // field that getField can return.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(analysisModelTable.buildSummaryEntityNum());
        allFields = dataEntityType.getFields();
        // 第二步 模型中的所有字段
        modelFields = new ArrayList<>(dimensions.size() + measures.size());
        for (Map.Entry<String, DynamicObject> objectEntry : dimensions.entrySet()) {
            String key = objectEntry.getKey();
            DynamicObject value = objectEntry.getValue();
            String type = value.getString("datetype");
            // 只有日期的维度，把 datetime 字段转成日期类型
            IDataEntityProperty field = getField(key);
            // A datetime field on a dimension whose datetype is "1" is replaced in modelFields by
            // a new DateProp that copies only the name and display name; allFields still holds the
            // original DateTimeProp.
            if (field instanceof DateTimeProp && StringUtils.isNotEmpty(type) && type.equals("1")) {
                DateTimeProp dateTimeProp = (DateTimeProp) field;
                DateProp prop = new DateProp();
                prop.setName(dateTimeProp.getName());
                prop.setDisplayName(dateTimeProp.getDisplayName());
                modelFields.add(prop);
            } else {
                modelFields.add(field);
            }
        }
        // 度量
        for (Map.Entry<String, DynamicObject> objectEntry : measures.entrySet()) {
            String key = objectEntry.getKey();
            IDataEntityProperty field = getField(key);
            // Every ordinary measure becomes required, added by its field name.
            mustInputProps.add(field.getName());
            modelFields.add(field);
        }

        // 3. 排序
        if (adjustTypeId != null) {
            sortModelFields(dataAdjustTypeDTO, analysisModel);
        }
    }

    /**
     * Ranks org as 0 and period as 1, then each prior dimension at 2 + its index and each prior
     * measure after them. Example: prior dimensions [A, B] both found give A = 2, B = 3; count
     * becomes 4, so prior measure M at index 0 gets 4. Unranked fields compare as
     * Integer.MAX_VALUE and, since List.sort is stable, keep their original order after the ranked
     * ones. Any exception, including the null checks here, is only logged and leaves modelFields
     * as built.
     */
    private void sortModelFields(DataAdjustTypeDTO dataAdjustTypeDTO, DynamicObject analysisModel) {
        try {
            // 组织和期间置顶
            List<Long> priorDims = dataAdjustTypeDTO.getPriorDimensions();
            if (priorDims == null) {
                throw new IllegalStateException("Top dimensions cannot be null");
            }
            AnalysisModelDimension dim = new AnalysisModelDimension(analysisModel);
            Map<Long, String> dimIdToNumberMap = dim.getDimensionMap().values().stream()
                    .collect(Collectors.toMap(Dimension::getId, Dimension::getNumber, (first, second) -> first));
            Map<String, Integer> orderMap = new LinkedHashMap<>();
            orderMap.put(dim.getOrgDim().getNumber(), 0);
            orderMap.put(dim.getPeriodDim().getNumber(), 1);
            int count = orderMap.size();
            for (int i = 0; i < priorDims.size(); i++) {
                Long dimId = priorDims.get(i);
                // Ids with no matching dimension are skipped, leaving gaps in the ranks; only
                // relative order matters. A prior id naming the org or period dimension overwrites
                // its rank.
                if (dimIdToNumberMap.containsKey(dimId)) {
                    // 插入后面，记录位置
                    orderMap.put(dimIdToNumberMap.get(dimId), count + i);
                }
            }
            // 度量排序
            count = orderMap.size();
            // count was reset to the map size just before this, so prior measures always rank
            // after all ranked dimensions.
            List<Long> priorMeas = dataAdjustTypeDTO.getPriorMeasures();
            if (priorMeas == null) {
                throw new IllegalStateException("Prior measures cannot be null");
            }
            AnalysisModelMeasure mea = new AnalysisModelMeasure(analysisModel);
            for (int i = 0; i < priorMeas.size(); i++) {
                Long dimId = priorMeas.get(i);
                // Each prior measure id is searched linearly among the model's ordinary measures;
                // unmatched ids are skipped.
                Optional<Measure> meaObj = mea.getOrdMeasureList().stream()
                        .filter(p -> Objects.equals(p.getId(), dimId))
                        .findFirst();
                if (meaObj.isPresent()) {
                    // 插入后面，记录位置
                    orderMap.put(meaObj.get().getNumber(), count + i);
                }
            }
            // 根据map中的映射进行排序
            modelFields.sort(new Comparator<IDataEntityProperty>() {
                @Override
                public int compare(IDataEntityProperty f1, IDataEntityProperty f2) {
                    // 从orderMap中获取序号，如果没找到则默认大值
                    int index1 = orderMap.getOrDefault(f1.getName(), Integer.MAX_VALUE);
                    int index2 = orderMap.getOrDefault(f2.getName(), Integer.MAX_VALUE);
                    return Integer.compare(index1, index2);
                }
            });
        } catch (Exception e) {
            log.error(e);
        }
    }

    public DynamicObject getOrgField() {
        return orgField;
    }

    /**
     * Returns the source entity number for a dimension: the number of its dimensionsource for
     * DATABASE, the fixed assistant-data detail entity for ASSISTANTDATA, and null for an unknown
     * number or any other type.
     */
    public String getDimensionSourceNumber(String number) {
        DynamicObject dynamicObject = dimensions.get(number);
        if (dynamicObject == null) {
            return null;
        }
        DimensionTypeEnum typeEnum = getDimensionTypeEnum(dynamicObject);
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
     * Returns the id of the dimension's assistantsource only for ASSISTANTDATA dimensions; null
     * otherwise.
     */
    public Long getAssistantDataTypeId(String number) {
        DynamicObject dimension = dimensions.get(number);
        if (dimension == null) {
            return null;
        }
        DimensionTypeEnum typeEnum = getDimensionTypeEnum(dimension);
        if (typeEnum == DimensionTypeEnum.ASSISTANTDATA) {
            return dimension.getDynamicObject("assistantsource").getLong("id");
        }
        return null;
    }

    /**
     * For DATABASE dimensions returns the filter stored by the constructor, which exists only for
     * the organization, period and account dimensions; for ASSISTANTDATA builds a filter on group
     * equal to the assistant type id; otherwise null.
     */
    public QFilter getDimExtendQFilter(String number) {
        DynamicObject dimension = dimensions.get(number);
        if (dimension == null) {
            return null;
        }
        DimensionTypeEnum typeEnum = getDimensionTypeEnum(dimension);
        switch (typeEnum) {
            case DATABASE: {
                QFilter qFilter = qFilterMap.get(number);
                if (qFilter != null) {
                    return qFilter;
                }
            }
            break;
            case ASSISTANTDATA:
                return new QFilter("group", "=", getAssistantDataTypeId(number));
            default:
                break;
        }
        return null;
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
     * Returns the internal map itself, keyed by dimension number in entry order.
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

    public IDataEntityProperty getField(String number) {
        return allFields.get(number);
    }

    /**
     * Returns the internal list, so callers see the order set by sortModelFields.
     */
    public List<IDataEntityProperty> getModelFields() {
        return modelFields;
    }

    /**
     * Holds dimension numbers and measure field names; callers can extend it through
     * addMustInputProp.
     */
    public Set<String> getMustInputProps() {
        return mustInputProps;
    }

    public void addMustInputProp(String number) {
        mustInputProps.add(number);
    }

}
