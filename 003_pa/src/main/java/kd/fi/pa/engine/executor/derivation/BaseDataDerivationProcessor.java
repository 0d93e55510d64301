/*
 * Derives target dimension values for a row from a configured base-data entity. derive reads the
 * source dimensions, turns each database-type value into a field of its source entity, and queries
 * the base-data entity with one equality filter per relation condition plus a default filter. The
 * selected base-data fields are then mapped to the target dimensions, and database-type targets
 * are resolved back to record ids. Each of the three lookup stages is cached under the same key,
 * the joined source dimension values, so repeated value combinations skip the queries. Each target
 * gets its derived value if non-empty, otherwise the mapping's default.
 */
package kd.fi.pa.engine.executor.derivation;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.derivation.MappingRelationDTO;
import kd.fi.pa.enginealgox.model.derivation.MappingTableDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.model.anamodel.Dimension;

public class BaseDataDerivationProcessor extends AbstractDerivationProcessor {

    private static final long serialVersionUID = 8305413153133252163L;
    private String baseDataEntityNum;
    private QFilter baseDataDefaultQFilter;
    private List<String> sourceDimNums;
    private List<MappingTableDTO.RelationCondition> relationConditions;
    private List<MappingTableDTO.TargetMapping> targetMappings;
    private String ruleName;
    /**
     * "A" limits the base-data query to one row; "B" fails when more than one row matches; any
     * other value queries two rows and keeps the first.
     */
    private String derivationMulVal;
    /**
     * Distinct base-data fields of the target mappings, in mapping order; the base-data value
     * array is indexed by position in this set.
     */
    private LinkedHashSet<String> targetMappingBaseDataFields;
    private String baseDataEntrySeq;
    private String baseDataSelectFields;
    /**
     * All three caches use the joined source dimension values as key and hold at most 2048 entries
     * each.
     */
    private Cache<String, Object[]> sourceFieldValueCache;
    private Cache<String, Object[]> baseDataValueCache;
    private Cache<String, Object[]> targetDimValueCache;
    /**
     * Remembers, per dimension entity number, whether that entity has an "enable" field, so the
     * metadata check runs once per entity.
     */
    private Map<String, Boolean> entityExistEnableFieldMap;

    public BaseDataDerivationProcessor(DerivationBusinessDTO derivationBusinessDTO) {
        init(derivationBusinessDTO);
    }

    private void init(DerivationBusinessDTO derivationBusinessDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        DerivationRule derivationRule = derivationRuleConfigDTO.getDerivationRule();
        this.baseDataEntityNum = derivationRule.getMappingMapType();
        this.ruleName = derivationRule.getName();
        this.derivationMulVal = derivationRule.getDerivationMulVal();
        MappingTableDTO mappingTableDTO = derivationRuleConfigDTO.getMappingTableDTO();
        this.relationConditions = mappingTableDTO.getRelationConditions();
        this.targetMappings = mappingTableDTO.getTargetMappings();
        this.baseDataEntrySeq = mappingTableDTO.getBaseDataEntrySeq();

        // The LinkedHashSet drops repeated fields but keeps order, e.g. mappings on fields a, b, a
        // select "a,b" and yield a two-element value array.
        this.targetMappingBaseDataFields = new LinkedHashSet<>(8);
        this.targetMappingBaseDataFields.addAll(targetMappings.stream().map(MappingTableDTO.TargetMapping::getBaseDataField).collect(Collectors.toList()));
        this.baseDataSelectFields = String.join(",", targetMappingBaseDataFields);
        // Built after baseDataEntityNum is set, because the default filter is built from that
        // entity's metadata.
        this.baseDataDefaultQFilter = getBaseDataQFilter(derivationRule);

        // Kept in relation-condition order, so position i of the fetched source values lines up
        // with relation condition i.
        this.sourceDimNums = this.relationConditions.stream().map(relation -> relation.getSourceDimension().getNumber()).collect(Collectors.toList());
        this.sourceFieldValueCache = CacheBuilder.newBuilder().maximumSize(2048).build();
        this.baseDataValueCache = CacheBuilder.newBuilder().maximumSize(2048).build();
        this.targetDimValueCache = CacheBuilder.newBuilder().maximumSize(2048).build();
        this.entityExistEnableFieldMap = new HashMap<>(16);
    }

    @Override
    public DerivationResult derive(PARowXProcessor sourceRowXProcessor, PARowMetaBuilder resultRowMetaBuilder) {
        // 第一步：根据数据装载器获取推导涉及到的源维度字段值
        Object[] sourceDimValues = sourceRowXProcessor.getValues(sourceDimNums);
        // 源维度数据库字段值为空时不处理
        if (existBaseDimValueEmpty(sourceDimValues)) {
            // A database-type source dimension without a value means nothing can be looked up, so
            // the row is reported as not hit and no result row is created.
            return new DerivationResult(false);
        }
        // 第二步：通过源维度数据库字段和源维度找到源基础资料，查找源维度所取基础资料字段值并缓存
        String sourceDimValueKey = MappingRelationDTO.joinDimValues(sourceDimValues);
        Object[] sourceFieldValues = fetchAndCacheSourceFieldValues(sourceDimValueKey, sourceDimValues);

        // 第三步：通过上一步缓存的值找到源基础资料，查找源基础资料字段值并缓存
        Object[] baseDataValues = fetchAndCacheBaseDataValues(sourceDimValueKey, sourceFieldValues);
        // An empty array means no base-data row matched the relation filters.
        if (baseDataValues.length == 0) {
            return new DerivationResult(false);
        }
        // 第四步：通过上一步缓存的值找到目标维度值并缓存
        Object[] targetDimValues = fetchAndCacheTargetDimValues(sourceDimValueKey, baseDataValues);

        // 第五步：更新结果行映射的维度值，有任一维度值更新则返回true
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(sourceRowXProcessor);
        return deriveDimValues(resultRowXProcessor, targetDimValues);

    }

    /**
     * Walks the target mappings in order, using targetDimValues[i] for mapping i. An empty value
     * for the target's type is replaced by the mapping default, and only non-empty values are
     * written. Example: two mappings where the first resolves to id 1001 and the second is empty
     * with no default; only the first is updated and the result is a hit.
     */
    private DerivationResult deriveDimValues(PARowXProcessor resultRowXProcessor, Object[] targetDimValues) {
        boolean allTargetDimValueEmpty = true;
        for (int i = 0; i < targetMappings.size(); i++) {
            String targetDim = targetMappings.get(i).getTargetDimension().getNumber();
            Object targetDimValue = targetDimValues[i];
            DataType targetDimDataType = resultRowXProcessor.getValueType(targetDim);
            if (dimValueIsEmpty(targetDimValue, targetDimDataType)) {
                targetDimValue = targetMappings.get(i).getDefaultValue();
            }
            if (!dimValueIsEmpty(targetDimValue, targetDimDataType)) {
                resultRowXProcessor.updateValue(targetDim, targetDimValue);
                allTargetDimValueEmpty = false;
            }
        }
        return new DerivationResult(!allTargetDimValueEmpty, resultRowXProcessor);
    }

    /**
     * Only database-type source dimensions are checked; other dimensions may be empty. A long
     * dimension holding 0, for example, stops the derivation.
     */
    private boolean existBaseDimValueEmpty(Object[] sourceDimValues) {
        for (int i = 0; i < relationConditions.size(); i++) {
            Dimension dimension = relationConditions.get(i).getSourceDimension();
            if (dimension.getDimensionType().isDataBaseType()) {
                Object sourceDimValue = sourceDimValues[i];
                if (dimValueIsEmpty(sourceDimValue, dimension.getDataType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Guava's Cache.get runs the loader only when the key is absent; loader failures arrive
     * wrapped in ExecutionException and are rethrown unchecked.
     */
    private Object[] fetchAndCacheSourceFieldValues(String cacheKey, Object[] sourceDimValues) {
        Object[] res;
        try {
            res = sourceFieldValueCache.get(cacheKey, () -> {
                Object[] sourceFieldValues = new Object[relationConditions.size()];
                for (int i = 0; i < relationConditions.size(); i++) {
                    Dimension dimension = relationConditions.get(i).getSourceDimension();
                    if (dimension.getDimensionType().isDataBaseType()) {
                        Object sourceDimValue = sourceDimValues[i];
                        if (dimValueIsEmpty(sourceDimValue, dimension.getDataType())) {
                            sourceFieldValues[i] = null;
                        } else {
                            // 按维度值查询源基础资料的字段值
                            sourceFieldValues[i] = queryDimensionValue(sourceDimValue, dimension.getSrcEntityNum(), relationConditions.get(i).getSourceField());
                        }
                    } else {
                        // Non-database dimensions need no lookup: the raw row value is itself the
                        // value to match.
                        sourceFieldValues[i] = sourceDimValues[i];
                    }
                }
                return sourceFieldValues;
            });
        } catch (Exception e) {
            throw new RuntimeException("fetch source field value error", e);
        }
        return res;
    }

    private Object queryDimensionValue(Object pkid, String entityNumber, String field) {
        if (pkid == null) {
            return null;
        }
        // Loads only the requested field of the record whose primary key is the dimension value; a
        // missing record gives null.
        DynamicObject dyData = BusinessDataServiceHelper.loadSingleFromCache(pkid, entityNumber, field);
        if (dyData == null) {
            return null;
        }
        return parseBaseDataValue(dyData.get(field));
    }

    private Object[] fetchAndCacheBaseDataValues(String cacheKey, Object[] sourceFieldValues) {
        Object[] res;
        // Two rows are enough to tell one match from several without loading every match.
        int top = "A".equals(derivationMulVal) ? 1 : 2;
        try {
            res = baseDataValueCache.get(cacheKey, () -> {
                QFilter[] relationConditionQFilters = new QFilter[relationConditions.size()];
                for (int index = 0; index < relationConditions.size(); index++) {
                    // Filter i compares relation condition i's base-data field with source field
                    // value i.
                    relationConditionQFilters[index] = new QFilter(relationConditions.get(index).getBaseDataField(), "=", sourceFieldValues[index]);
                }
                return queryBaseDataValues(relationConditionQFilters, top);
            });
        } catch (Exception e) {
            throw new RuntimeException("fetch base data value error", e);
        }
        // 多值
        for (int i = 0; i < res.length; i++) {
            if (res[i] instanceof List) {
                if ("B".equals(derivationMulVal)) {
                    throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, ResManager.loadKDString("步骤名称：%s。根据推导条件查询到多个值，请检查业务规则配置。", "BaseDataDerivationProcessor_0", "fi-pa-business", ruleName));
                } else {
                    res[i] = ((List<?>) res[i]).get(0);
                }
            }
        }
        return res;
    }

    private QFilter getBaseDataQFilter(DerivationRule derivationRule) {
        List<QFilter> filterList = new ArrayList<>(10);
        // The stored entity condition is JSON, parsed into a FilterCondition and built against the
        // base-data entity's metadata.
        if (StringUtils.isNotBlank(derivationRule.getEntityConditionTag())) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(derivationRule.getEntityConditionTag(), FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(this.baseDataEntityNum), filterCondition);
            filterBuilder.buildFilter(false);
            filterList.add(filterBuilder.getQFilter());
        }
        // 基础资料模型且存在enable字段时，只取启用的数据
        DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache(baseDataEntityNum, "bos_entityobject", "modeltype");
        if ("BaseFormModel".equals(entityObject.getString("modeltype"))) {
            if(ModelUtil.isExistField(baseDataEntityNum, "enable")){
                filterList.add(new QFilter("enable", "=", "1"));
            }
        }
        // All collected filters are combined with AND; with none, the result is null.
        return filterList.stream().reduce((left, right)->left.and(right)).orElse(null);
    }

    private Object[] queryBaseDataValues(QFilter[] relationConditionQFilters, int top) {
        QFilter[] qFilters = ArrayUtils.add(relationConditionQFilters, baseDataDefaultQFilter);
        List<DynamicObject> dataList;
        // Sorting by the configured entry sequence ascending decides which row counts as first
        // when several match.
        if (StringUtils.isNotEmpty(baseDataEntrySeq)) {
            dataList = QueryServiceHelper.query(baseDataEntityNum, baseDataSelectFields, qFilters, baseDataEntrySeq + " asc", top);
        } else {
            dataList = QueryServiceHelper.query(baseDataEntityNum, baseDataSelectFields, qFilters, null, top);
        }
        if (!dataList.isEmpty()) {
            List<Object> baseDataValues = new ArrayList<>(targetMappingBaseDataFields.size());
            for (String field : targetMappingBaseDataFields) {
                // Collects this field's value from every returned row: two rows give a List such
                // as [x, y], a single row gives the bare value x.
                List<Object> dataObj = dataList.stream().map(t -> parseBaseDataValue(t.get(field))).collect(Collectors.toList());
                if (dataObj.size() > 1) {
                    baseDataValues.add(dataObj);
                } else {
                    baseDataValues.add(dataObj.get(0));
                }
            }
            return baseDataValues.toArray();
        }
        // An empty array tells the caller that nothing matched.
        return new Object[0];
    }

    private Object[] fetchAndCacheTargetDimValues(String cacheKey, Object[] baseDataValues) {
        Object[] res;
        try {
            res = targetDimValueCache.get(cacheKey, () -> {
                Object[] targetDimValues = new Object[targetMappings.size()];
                List<String> baseDataFields = new ArrayList<>(targetMappingBaseDataFields);
                for (int i = 0; i < targetMappings.size(); i++) {
                    Dimension targetDimension = targetMappings.get(i).getTargetDimension();
                    Object baseDataValue = baseDataValues[baseDataFields.indexOf(targetMappings.get(i).getBaseDataField())];
                    if (targetDimension.getDimensionType().isDataBaseType()) {
                        String dimensionEntityNum = targetDimension.getSrcEntityNum();
                        // Base-data values are indexed by the distinct target mapping fields in
                        // order, so each mapping looks up the position of its own base-data field.
                        QFilter qFilter = new QFilter(targetMappings.get(i).getTargetField(), "=", baseDataValue);
                        // Auxiliary-data targets are also restricted to enabled records in the
                        // group of the dimension's assistant source id.
                        if (PADimensionTypeEnum.ASSISTANTDATA == targetDimension.getDimensionType()) {
                            qFilter = qFilter.and("enable", "=", "1").and("group", "=", targetDimension.getAssistantSourceId());
                        } else {
                            // Other entities get the enabled-only filter only if they have an
                            // "enable" field, looked up once and then read from the map.
                            Boolean existEnableField = entityExistEnableFieldMap.get(dimensionEntityNum);
                            if (existEnableField == null) {
                                existEnableField = ModelUtil.isExistField(dimensionEntityNum, "enable");
                                entityExistEnableFieldMap.put(dimensionEntityNum, existEnableField);
                            }
                            if (existEnableField) {
                                qFilter = qFilter.and("enable", "=", "1");
                            }
                        }
                        targetDimValues[i] = queryBaseDataId(qFilter, dimensionEntityNum);
                    } else {
                        // Non-database targets take the base-data value directly, without an id
                        // lookup.
                        targetDimValues[i] = baseDataValue;
                    }
                }
                return targetDimValues;
            });
        } catch (Exception e) {
            throw new RuntimeException("fetch base data value error", e);
        }
        return res;
    }

    private Object queryBaseDataId(QFilter qFilter, String entityNumber) {
        // Returns the id of the first record loaded for the filter, or null when none match.
        Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityNumber, "id", new QFilter[]{qFilter});
        Optional<DynamicObject> firstBaseData = baseDataMap.values().stream().findFirst();
        return firstBaseData.map(dy -> dy.get("id")).orElse(null);
    }
}
