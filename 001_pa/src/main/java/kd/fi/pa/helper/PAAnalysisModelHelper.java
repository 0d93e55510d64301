/*
 * Reads analysis model records of entity "pa_analysismodel" and answers questions about their
 * "dimension_entry" and "measure_entry" rows. These include which dimension fills a necessity
 * role, which field numbers and value types a model exposes, and which models meet period,
 * account, status and table conditions. Every method is static and no fields are kept. Each one
 * loads through BusinessDataServiceHelper, either fresh or from cache, or queries through
 * QueryServiceHelper, then walks the entry collections. The Long-id overloads load the model and
 * hand it to the DynamicObject overloads, the org and period lookups go through
 * queryModelNecessityDims, and getModelFieldSet joins the results of getDimFieldSet and
 * getMeaFieldSet.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * Holds only static helpers and no state, so calls can be made in any order; results depend only
 * on the stored or cached model records.
 */
@Deprecated
public class PAAnalysisModelHelper {

    /**
     * 根据分析模型id, 查询度量和维度，直接返回一个map[维度[]，度量[]],这个查询可以一次性查询出维度和度量
     * 
     * @param modelId
     *            分析模型id
     */
    public static Map<String, DynamicObject[]> queryDimensionAndMeasureById(Object modelId) {
        // Loads the model by id with its full entity type, not from cache, so both entry
        // collections are read from one freshly loaded object.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(modelId,
            EntityMetadataCache.getDataEntityType("pa_analysismodel"));
        DynamicObjectCollection dimensionCOls = analysisModel.getDynamicObjectCollection("dimension_entry");
        // The array is sized to the entry count, so position i holds the referenced dimension of
        // the i-th entry in collection order, and an entry with no reference leaves null at its
        // position.
        DynamicObject[] dimList = new DynamicObject[dimensionCOls.size()];
        int i = 0;
        for (DynamicObject entry : dimensionCOls) {
            dimList[i] = entry.getDynamicObject("dimension");
            i++;
        }
        DynamicObjectCollection measureCols = analysisModel.getDynamicObjectCollection("measure_entry");
        DynamicObject[] measureList = new DynamicObject[measureCols.size()];
        i = 0;
        for (DynamicObject entry : measureCols) {
            measureList[i] = entry.getDynamicObject("measure");
            i++;
        }
        // Callers must read the exact keys "dimensionmapentry" and "measuremapentry"; a model with
        // no entries still yields both keys, mapped to empty arrays.
        Map<String, DynamicObject[]> map = new HashMap<>(2);
        map.put("dimensionmapentry", dimList);
        map.put("measuremapentry", measureList);
        return map;
    }

    /**
     * 通过传进来的id 加载出分析模型的实体
     * 
     * @param modelId
     *            分析模型id
     * @return entity
     */
    public static DynamicObject loadAnalysisModel(Object modelId) {
        return BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
    }

    /**
     * Same lookup as loadAnalysisModel but served from the platform cache, which the Long-id
     * overloads below rely on.
     */
    public static DynamicObject loadAnalysisModelFromCache(Object modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
    }

    // 查询分析系统下必要期间维度引用bd_period的模型
    public static List<Object> queryModelWithBDPeriodBySystemId(Long sysId) {
        List<Object> bdPeriodModelIds = new ArrayList<>(8);
        // Loads every model of the given analysis system from cache, keyed by primary key, and
        // checks each model's dimension entries on its own.
        Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache("pa_analysismodel", new QFilter("analysis_system", "=", sysId).toArray());
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            // An entry matches only when its necessity code is PERIOD, its dimension has a source,
            // and that source's number is "bd_period"; the null test comes before getString, so a
            // dimension without a source is skipped instead of read, and findAny stops at the
            // first match.
            Optional<DynamicObject> any = entry.getValue().getDynamicObjectCollection("dimension_entry").stream().filter(dimEntry ->
                    DimensionNecessityEnum.PERIOD.getCode().equals(dimEntry.getString("necessity_dim")) &&
                            dimEntry.getDynamicObject("dimension").getDynamicObject("dimensionsource") != null &&
                            "bd_period".equals(dimEntry.getDynamicObject("dimension").getDynamicObject("dimensionsource").getString("number"))).findAny();
            // One check per model, so each matching model id is added once.
            if (any.isPresent()) {
                bdPeriodModelIds.add(entry.getKey());
            }
        }
        return bdPeriodModelIds;
    }

    // 查询模型的维度
    public static DynamicObjectCollection queryModelDimensions(Long modelId) {
        DynamicObject analysisModel = loadAnalysisModelFromCache(modelId);
        return queryModelDimensions(analysisModel);
    }

    /**
     * A null model raises KDBizException, so the Long-id overload fails with a business error when
     * the cache returns no model for that id.
     */
    public static DynamicObjectCollection queryModelDimensions(DynamicObject analysisModel) {
        if (analysisModel == null) {
            throw new KDBizException("analysisModel is null");
        }
        return analysisModel.getDynamicObjectCollection("dimension_entry");
    }

    // 查询模型中必要的维度
    public static Map<String, DynamicObject> queryModelNecessityDims(
            DynamicObject analysisModel, String... necessities) {
        // Requested codes go into a set for lookup while the early break compares against the raw
        // argument count; passing the same code twice, such as ("1", "1"), gives a set of one but
        // a length of two, so the loop reads every entry.
        Set<String> necessitySet = new HashSet<>(Arrays.asList(necessities));
        Map<String, DynamicObject> necessityDimMap = new HashMap<>(4);
        DynamicObjectCollection dimensionEntry = queryModelDimensions(analysisModel);
        for (DynamicObject dynamicObject : dimensionEntry) {
            String dimNecessity = dynamicObject.getString("necessity_dim");
            if (StringUtils.isNotEmpty(dimNecessity) && necessitySet.contains(dimNecessity)) {
                // When an entry's code repeats before all requested codes are found, the later
                // entry replaces the earlier one in the map.
                necessityDimMap.put(dimNecessity, dynamicObject);
                // Stops scanning once every requested code has an entry; with a single code, the
                // first matching entry wins.
                if (necessities.length == necessityDimMap.size()) {
                    break;
                }
            }
        }
        return necessityDimMap;
    }

    // 查询模型中必要的维度——组织
    public static String getOrgDimNum(DynamicObject analysisModel) {
        String necessity = DimensionNecessityEnum.ORG.getCode();
        DynamicObject dim = queryModelNecessityDims(analysisModel, necessity).get(necessity);
        // A model without an org-necessity entry yields an empty string, not null, so callers test
        // for emptiness.
        if (dim == null) {
            return "";
        }
        // The number comes from the referenced dimension record, not from the entry row.
        return dim.getDynamicObject("dimension").getString("number");
    }

    // 查询模型中必要的维度——期间
    public static String getPeriodDimNum(DynamicObject analysisModel) {
        String necessity = DimensionNecessityEnum.PERIOD.getCode();
        DynamicObject dim = queryModelNecessityDims(analysisModel, necessity).get(necessity);
        if (dim == null) {
            return "";
        }
        return dim.getDynamicObject("dimension").getString("number");
    }

    //查询模型度量
    public static DynamicObjectCollection queryModelMeasures(Long modelId) {
        DynamicObject analysisModel = loadAnalysisModelFromCache(modelId);
        return queryModelMeasures(analysisModel);
    }

    public static DynamicObjectCollection queryModelMeasures(DynamicObject analysisModel) {
        if (analysisModel == null) {
            throw new KDBizException("analysisModel is null");
        }
        return analysisModel.getDynamicObjectCollection("measure_entry");
    }

    // 查询模型维度和度量的编码及其字段类型，度量按measuretype（普通和计算）决定是否包含
    public static Map<String, String> queryModelDimMeaNumsAndType(
            DynamicObject analysisModel,
            boolean containDim,
            boolean containOrdMeasure,
            boolean containCalMeasure) {
        // The map is sized from the dimension count only; measures added later let it grow as
        // needed.
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        Map<String, String> dimMeaNums = new HashMap<>(dimensionEntry.size());
        if (containDim) {
            for (DynamicObject dimEntry : dimensionEntry) {
                DynamicObject dim = dimEntry.getDynamicObject("dimension");
                // Reloads the full "pa_dimension" record by primary key from cache and reads the
                // number, type and sources from it instead of from the entry reference.
                dim = BusinessDataServiceHelper.loadSingleFromCache(dim.getPkValue(), "pa_dimension");
                String fieldNumber = dim.getString("number");
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
                // The value recorded per dimension number depends on the dimension type; any type
                // not listed in the cases is left out of the map.
                switch (dimensionType) {
                    case DATABASE:
                    case PERIOD:
                        // For database and period dimensions, the source's own record is loaded
                        // from cache by its primary key under the source's entity name, and its
                        // pkfieldtype picks the value type.
                        DynamicObject dimensionsource = dim.getDynamicObject("dimensionsource");
                        DynamicObject bosEntityObject = BusinessDataServiceHelper.loadSingleFromCache(dimensionsource.getPkValue(), dimensionsource.getDataEntityType().getName());
                        int pkfieldtype = bosEntityObject.getInt("pkfieldtype");
                        // A pkfieldtype of 0 gives "DynamicObject:String" and any other value
                        // gives "DynamicObject:long"; for example, a source with pkfieldtype 1 is
                        // recorded as "DynamicObject:long".
                        dimMeaNums.put(fieldNumber, "DynamicObject:" + (pkfieldtype == 0 ? "String" : "long"));
                        break;
                    case ASSISTANTDATA:
                        dimensionsource = dim.getDynamicObject("assistantsource");
                        // For assistant data, the "bos_entityobject" record whose number equals
                        // the assistant source's entity type name is looked up from cache, then
                        // the same pkfieldtype rule applies.
                        bosEntityObject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", new QFilter[] {new QFilter("number", "=", dimensionsource.getDataEntityType().getName())});
                        pkfieldtype = bosEntityObject.getInt("pkfieldtype");
                        dimMeaNums.put(fieldNumber, "DynamicObject:" + (pkfieldtype == 0 ? "String" : "long"));
                        break;
                    // Date dimensions map to "Date", while OTHER and DENUMS dimensions map to
                    // "String".
                    case DATE:
                        dimMeaNums.put(fieldNumber, "Date");
                        break;
                    case OTHER:
                    case DENUMS:
                        dimMeaNums.put(fieldNumber, "String");
                        break;
                    default:
                        break;
                }
            }
        }
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            String measureNumber = measure.getString("number");
            // The measure type is compared with the string form of each enum code; a measure
            // matching neither code is left out whatever the flags say, and both kinds map to
            // "BigDecimal". A measure number equal to a dimension number overwrites that
            // dimension's entry, because put replaces the value.
            if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)) {
                if (containOrdMeasure) {
                    dimMeaNums.put(measureNumber, "BigDecimal");
                }
            } else if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                if (containCalMeasure) {
                    dimMeaNums.put(measureNumber, "BigDecimal");
                }
            }
        }
        return dimMeaNums;
    }

    /**
     * Applies the same inclusion rules as queryModelDimMeaNumsAndType but returns only numbers, in
     * entry order with dimensions first, keeping duplicates and reading dimension numbers from the
     * entry reference without a reload.
     */
    public static List<String> queryModelDimMeasureNums(
            DynamicObject analysisModel,
            boolean containDim,
            boolean containOrdMeasure,
            boolean containCalMeasure) {
        List<String> dimMeaNums = new ArrayList<>(16);
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        if (containDim) {
            for (DynamicObject entry : dimensionEntry) {
                DynamicObject dim = entry.getDynamicObject("dimension");
                String dimNumber = dim.getString("number");
                dimMeaNums.add(dimNumber);
            }
        }
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            String measureNumber = measure.getString("number");
            if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)) {
                if (containOrdMeasure) {
                    dimMeaNums.add(measureNumber);
                }
            } else if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                if (containCalMeasure) {
                    dimMeaNums.add(measureNumber);
                }
            }
        }
        return dimMeaNums;
    }

    // 查询必要期间维度不是日期类型的模型id集合
    public static List<Object> queryNonDateNecDimAnalysisModelIdsBySysTemId(Object systemId) {
        List<Object> result = new ArrayList<>(10);
        QFilter systemFilter = new QFilter("analysis_system", "=", systemId);
        // Both entry conditions are written against "dimension_entry" sub-fields: necessity code
        // PERIOD and a dimension type other than DATE.
        QFilter dimFilter = new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode());
        QFilter dimTypeFilter = new QFilter("dimension_entry.dimension.dimensiontype", "!=", DimensionTypeEnum.DATE.getCodeString());
        // Adds the table-created condition from AnalysisModelTable, combined with the period-only
        // filter from PARuleHelper.
        QFilter tableNumberFilter = AnalysisModelTable.tableCreatedQFilter().and(PARuleHelper.getOnlyPeriodFilter());
        // The try-with-resources block closes the DataSet after iteration; only the "id" column is
        // selected, and no ordering is applied.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryAnalysisModelIdsBySysTemId",
                "pa_analysismodel", "id",
                new QFilter[] {systemFilter, dimFilter, dimTypeFilter, tableNumberFilter}, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    result.add(row.get("id"));
                }
            }
        }
        return result;
    }

    // 通过分析系统id集合查询分析模型列表
    public static DynamicObjectCollection queryModelByAnaSystem(Object... anaSystemIds) {
        // The varargs ids form a single "in" filter; the result is plain query rows holding only
        // id, name and analysis_system, not full entities.
        return QueryServiceHelper.query(
                "pa_analysismodel",
                "id,name,analysis_system",
                new QFilter("analysis_system", "in", anaSystemIds).toArray(),
                null);
    }

    /**
     * Selects the model id together with the id, number, type, source and group of the dimension
     * on the PERIOD necessity entry, returned as one flat row.
     */
    public static DynamicObject queryModelNecessityTimeDimension(Long modelId) {
        QFilter idFilter = new QFilter("id", "=", modelId);
        QFilter dimFilter = new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode());
        return QueryServiceHelper.queryOne("pa_analysismodel", "id,dimension_entry.dimension.id,"
            + "dimension_entry.dimension.number,"
            + "dimension_entry.dimension.dimensiontype,"
            + "dimension_entry.dimension.dimensionsource,"
            + "dimension_entry.dimension.group", new QFilter[]{idFilter, dimFilter});
    }

    /**
     * Same flat-row query as queryModelNecessityTimeDimension, but for the entry whose necessity
     * code is ACCOUNT.
     */
    public static DynamicObject queryModelNecessityAccountDimension(Long modelId) {
        QFilter idFilter = new QFilter("id", "=", modelId);
        QFilter dimFilter = new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.ACCOUNT.getCode());
        return QueryServiceHelper.queryOne("pa_analysismodel", "id,dimension_entry.dimension.id,"
            + "dimension_entry.dimension.number,"
            + "dimension_entry.dimension.dimensiontype,"
            + "dimension_entry.dimension.dimensionsource,"
            + "dimension_entry.dimension.group", new QFilter[]{idFilter, dimFilter});
    }

    /**
     * 按主键倒序查询，pageLength为-1时不分页
     */
    public static Object[][] queryModelSumPage(String[][] columnsCopy, String entityNumber, String fields, QFilter[] qFilters, int pageIndex, int pageLength) {
        DynamicObject[] resultDys;
        // A pageLength of -1 loads every match; any other value loads one page at pageIndex of
        // that size, always in "id desc" order.
        if (pageLength == -1) {
            resultDys = BusinessDataServiceHelper.load(entityNumber, fields, qFilters, "id desc");
        } else {
            resultDys = BusinessDataServiceHelper.load(entityNumber, fields, qFilters, "id desc", pageIndex, pageLength);

        }
        if (resultDys != null && resultDys.length > 0) {
            Object[][] data;
            // Each row of columnsCopy supplies its field name at index 1, and index 0 is not read
            // here; for example, {{"Name","name"},{"Amt","amount"}} turns each record into [name,
            // amount].
            data = new Object[resultDys.length][columnsCopy.length];
            int i = 0;
            for (DynamicObject dyo : resultDys) {
                for (int j = 0; j < columnsCopy.length; j++) {
                    data[i][j] = dyo.get(columnsCopy[j][1]);
                }
                i++;
            }
            return data;
        } else {
            // No records, or a null load result, yields a zero-length array rather than null.
            return new Object[0][];
        }
    }

    /**
     * 获取汇总查询的分析模型ID列表
     * 分析模型状态=C，启用=1，版本号=1，且已建表
     * 分析模型同时存在引用bd_period的必要期间维度和必要科目维度
     *
     * @return 分析模型的ID列表
     */
    public static List<Long> getSummaryQueryModelIdList() {
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter versionFilter = new QFilter("version", "=", "1");
        // Table existence is checked through the shared tableCreatedQFilter, while status, enable
        // and version are fixed literals.
        QFilter tableNumberFilter = AnalysisModelTable.tableCreatedQFilter();

        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache(
                "pa_analysismodel", new QFilter[]{statusFilter, enableFilter, versionFilter, tableNumberFilter});
        // 分析模型引用期间维度模型
        List<Long> idList = new ArrayList<>();
        for (DynamicObject dy : dyMap.values()) {
            // Counts, per model, the qualifying necessity entries; only models reaching exactly 2
            // are kept.
            int count = 0;
            DynamicObjectCollection dimensionDyCol = dy.getDynamicObjectCollection("dimension_entry");
            for (DynamicObject entryDy : dimensionDyCol) {
                String necessityDim = entryDy.getString("necessity_dim");
                // Entries without a necessity code play no role here and are skipped.
                if (necessityDim == null || necessityDim.isEmpty()) {
                    continue;
                }
                DynamicObject dimensionDy = entryDy.getDynamicObject("dimension");
                DynamicObject dimensionSource = (DynamicObject) dimensionDy.get("dimensionsource");
                // An entry whose dimension has no source is skipped, even when it is the account
                // entry, so such an account dimension does not count.
                if (dimensionSource == null) {
                    continue;
                }
                if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    String periodNumber = dimensionSource.getString("number");
                    // A period entry counts only when its source number is "bd_period"; a model
                    // whose period source has another number reaches at most 1 from its account
                    // entry and is left out.
                    if ("bd_period".equals(periodNumber)) {
                        count++;
                    }
                }
                // An account entry counts whenever its dimension has a source, whatever that
                // source is.
                if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                    count++;
                }
            }
            // For example, one period entry sourced from "bd_period" plus one sourced account
            // entry gives 2, and the model id is added.
            if (count == 2) {
                Long id = dy.getLong("id");
                idList.add(id);
            }
        }
        return idList;
    }

    /**
     * 获取存在期间维度且引用法定期间维度模型的分析模型ID列表
     * 分析模型状态=C，启用=1，版本号=1
     * 分析模型的必要期间维度引用bd_period
     *
     * @param analysisSystemId 分析系统ID
     *
     * @return 摊销分析的分析模型ID集合
     */
    public static List<Long> getAmortizePeriodModelIdList(Long analysisSystemId) {
        QFilter systemFilter = new QFilter("analysis_system", "=", analysisSystemId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter versionFilter = new QFilter("version", "=", "1");
        // Unlike getSummaryQueryModelIdList, the table condition here is a direct comparison on
        // "tablenumber" rather than AnalysisModelTable.tableCreatedQFilter().
        QFilter tableNumberFilter = new QFilter("tablenumber", "!=", " ");

        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache(
                "pa_analysismodel", new QFilter[]{systemFilter, statusFilter, enableFilter, versionFilter,
                        tableNumberFilter});
        // 分析模型引用期间维度模型
        List<Long> idList = new ArrayList<>(16);
        for (DynamicObject dy : dyMap.values()) {
            DynamicObjectCollection dimensionDyCol = dy.getDynamicObjectCollection("dimension_entry");
            for (DynamicObject entryDy : dimensionDyCol) {
                String necessityDim = entryDy.getString("necessity_dim");
                if (necessityDim == null || necessityDim.isEmpty()) {
                    continue;
                }
                DynamicObject dimensionDy = entryDy.getDynamicObject("dimension");
                DynamicObject dimensionSource = (DynamicObject) dimensionDy.get("dimensionsource");
                if (dimensionSource == null) {
                    continue;
                }
                // Only the period-necessity entry decides inclusion here, and no account entry is
                // needed.
                if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    String periodNumber = dimensionSource.getString("number");
                    if ("bd_period".equals(periodNumber)) {
                        Long modelId = dy.getLong("id");
                        idList.add(modelId);
                        // Breaks after the first qualifying entry, so each model id is added once.
                        break;
                    }
                }
            }
        }
        return idList;
    }

    /**
     * 获取分析模型的引用字段名集合
     *
     * @param analysisModelId 分析模型ID
     * @return 分析模型的引用字段集合
     */
    public static Set<String> getModelFieldSet(Long analysisModelId) {
        Set<String> dimFieldSet = getDimFieldSet(analysisModelId);
        Set<String> meaFieldSet = getMeaFieldSet(analysisModelId);
        // The LinkedHashSet keeps dimension fields first, then measure fields, each in seq order;
        // a string present in both sets is kept once at its dimension position.
        Set<String> fieldSet = new LinkedHashSet<>(dimFieldSet.size() + meaFieldSet.size());
        fieldSet.addAll(dimFieldSet);
        fieldSet.addAll(meaFieldSet);
        return fieldSet;
    }

    /**
     * 获取分析模型的维度引用字段集合
     * 基础资料/辅助资料类型的维度按带出字段生成“维度编码.字段名”
     *
     * @param analysisModelId 分析模型ID
     * @return 分析模型的维度引用字段集合
     */
    public static Set<String> getDimFieldSet(Long analysisModelId) {
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        // A missing model yields an empty set rather than an error.
        if (analysisModelDy == null) {
            return new HashSet<>();
        }
        Set<String> dimFieldList = new LinkedHashSet<>(16);
        DynamicObjectCollection dimDyCol = analysisModelDy.getDynamicObjectCollection("dimension_entry");
        // Entries are sorted by their "seq" value so the output follows the entry sequence rather
        // than collection order.
        List<DynamicObject> dimDyList = dimDyCol.stream().sorted(Comparator.comparingInt(dy -> dy.getInt("seq"))).collect(Collectors.toList());
        for (DynamicObject entryDy : dimDyList) {
            DynamicObject dimDy = entryDy.getDynamicObject("dimension");
            String fieldNumberStr = entryDy.getString("field_number_tag");
            String number = dimDy.getString("number");
            String type = dimDy.getString("dimensiontype");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);

            // Database and assistant-data dimensions contribute one "number.field" item per
            // comma-separated name in "field_number_tag"; for example, number "customer" with tag
            // "name,number" gives "customer.name" and "customer.number". An empty tag adds nothing
            // for these types.
            if (DimensionTypeEnum.DATABASE == dimensionTypeEnum || DimensionTypeEnum.ASSISTANTDATA == dimensionTypeEnum) {
                if (StringUtils.isNotEmpty(fieldNumberStr)) {
                    String[] fieldNumbers = fieldNumberStr.split(",");
                    for (String fieldNumber : fieldNumbers) {
                        dimFieldList.add(number + '.' + fieldNumber);
                    }
                }
            } else {
                // Every other dimension type contributes its bare number.
                dimFieldList.add(number);
            }
        }
        return dimFieldList;
    }

    /**
     * 获取分析模型引用的字段集合的主键Id集合
     *
     * @param dimFieldSet 维度引用字段
     * @return 分析模型引用的字段集合的主键Id集合
     */
    public static Set<String> getDimPkFieldSet(Set<String> dimFieldSet) {
        // Turns each dotted field into "<prefix>.id", so "customer.name" and "customer.number"
        // collapse to the single item "customer.id"; bare numbers without a dot are skipped.
        Set<String> dimIdSet = new HashSet<>(16);
        for (String field : dimFieldSet) {
            if (field.contains(".")) {
                String[] strings = field.split("\\.");
                // A field made only of dots splits into an empty array, and this guard skips it.
                if (strings.length > 0) {
                    dimIdSet.add(strings[0] + '.' + "id");
                }
            }
        }
        return dimIdSet;
    }

    /**
     * 获取分析模型的度量字段集合（已排序）
     *
     * @param analysisModelId 分析模型Id
     * @return 分析模型的度量字段集合
     */
    public static Set<String> getMeaFieldSet(Long analysisModelId) {
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if (analysisModelDy == null) {
            return new HashSet<>();
        }
        DynamicObjectCollection meaDyCol = analysisModelDy.getDynamicObjectCollection("measure_entry");
        // Measures are ordered by "seq" as well, so the LinkedHashSet returns numbers in entry
        // sequence.
        List<DynamicObject> meaDyList = meaDyCol.stream().sorted(Comparator.comparingInt(dy -> dy.getInt("seq"))).collect(Collectors.toList());
        Set<String> meaFieldSet = new LinkedHashSet<>(meaDyList.size());
        for (DynamicObject entryDy : meaDyList) {
            DynamicObject meaDy = entryDy.getDynamicObject("measure");
            String number = meaDy.getString("number");
            meaFieldSet.add(number);
        }
        return meaFieldSet;
    }

    /**
     * Collects the "dimension_id" of every entry with an empty necessity code, loads those
     * dimensions from cache in one "in" query, and returns their numbers as an unordered set.
     */
    public static Set<String> getNoNecDimNumberList(Long analysisModelId) {
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if (analysisModelDy == null) {
            return new HashSet<>();
        }
        DynamicObjectCollection dimDyCol = analysisModelDy.getDynamicObjectCollection("dimension_entry");
        List<Long> noNecDimList = dimDyCol.stream().filter(dy -> {
            String necessityDim = dy.getString("necessity_dim");
            return StringUtils.isEmpty(necessityDim);
        }).map(dy -> dy.getLong("dimension_id")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", noNecDimList);
        Map<Object, DynamicObject> dimDyMap = BusinessDataServiceHelper.loadFromCache("pa_dimension", new QFilter[]{idFilter});
        return dimDyMap.values().stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Despite the list name, any dimension type can be requested; a null type or a missing model
     * returns an empty set before anything is loaded.
     */
    public static Set<String> getSpecialDimNumberSet(Long analysisModelId, DimensionTypeEnum dimensionTypeEnum) {
        if (dimensionTypeEnum == null) {
            return new HashSet<>();
        }
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if (analysisModelDy == null) {
            return new HashSet<>();
        }
        DynamicObjectCollection dimDyCol = analysisModelDy.getDynamicObjectCollection("dimension_entry");
        // Entries are kept when their referenced dimension's type string equals the requested
        // enum's code string, and the matching dimensions are then reloaded from cache by
        // "dimension_id" to read their numbers.
        List<Long> dateDimList = dimDyCol.stream().filter(dy -> {
            DynamicObject dimDy = dy.getDynamicObject("dimension");
            String dimensionType = dimDy.getString("dimensiontype");
            return dimensionTypeEnum.getCodeString().equals(dimensionType);
        }).map(dy -> dy.getLong("dimension_id")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", dateDimList);
        Map<Object, DynamicObject> dimDyMap = BusinessDataServiceHelper.loadFromCache("pa_dimension", new QFilter[]{idFilter});
        return dimDyMap.values().stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
    }
}
