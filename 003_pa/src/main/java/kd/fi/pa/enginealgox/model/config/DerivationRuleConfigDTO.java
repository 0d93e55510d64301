/*
 * Precomputes, from a DerivationRule, the data a derivation step needs for the rule's mode. The
 * constructor runs initConfig only for a non-null rule, and initRuleBasic chooses by
 * DerivationTypeEnum what to build: a MappingRelationDTO, a MappingTableDTO, or, for the custom
 * mode, a map of prepared entries. The custom path first maps each model dimension to its field
 * names. Then, for every custom entry row, it turns the filter condition into a script against the
 * model's summary entity, records the fields the filter reads and resolves the target dimension's
 * default value, loading base-data defaults from cache. Fields of the modes not chosen stay null
 * or zero.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.util.ScriptBuilder;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.derivation.MappingRelationDTO;
import kd.fi.pa.enginealgox.model.derivation.MappingTableDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.PAUtil;

public class DerivationRuleConfigDTO extends AbstractConfigDTO {
    private static final long serialVersionUID = 7476251981370749246L;
    /**
     * Kept as given; when null, nothing is derived and every other getter returns null or 0.
     */
    private final DerivationRule derivationRule;

    //初始化方便使用的字段
    private String derivationMode = null;

    /**
     * Counts every custom entry row, including rows left out of customEntryMap, so it can exceed
     * the map's size.
     */
    private int customEntryCount = 0;
    /**
     * Keyed by the entry's seq as a string; each value may hold scriptStr, fieldNameSet,
     * sourceDimNumber, targetDimNumber and defaultValue. Two rows with the same seq leave only the
     * later one.
     */
    private Map<String, Map<String, Object>> customEntryMap = null;

    private MappingRelationDTO mappingRelationDTO;
    private MappingTableDTO mappingTableDTO;

    public DerivationRuleConfigDTO(final DerivationRule derivationRule) {
        this.derivationRule = derivationRule;
        if (derivationRule != null) {
            initConfig();
        }
    }

    @Override
    public final void initConfig() {
        initRuleBasic();
    }

    private void initRuleBasic() {
        derivationMode = derivationRule.getDerivationMode();
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        // Modes outside the three cases set nothing; if the lookup yields null, switching on it
        // throws a NullPointerException.
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP:{
                mappingRelationDTO = new MappingRelationDTO(derivationRule);
                break;
            }
            case DERIVATION_MAPPING_TABLE:{
                mappingTableDTO = new MappingTableDTO(derivationRule);
                break;
            }
            case DERIVATION_CUSTOM:{
                processCustom();
                break;
            }
        }
    }

    private void processCustom() {
        DynamicObject analysisModelDy = derivationRule.getAnalysisModel();
        Map<String,Set<String>> newCustomDimMap = createCustomDimMap(analysisModelDy.getLong("id"));
        DynamicObjectCollection customEntryEntity = derivationRule.getCustomEntryEntity();
        int customEntryEntityRowCount = customEntryEntity.getRowCount();
        String summaryEntityNumber = new AnalysisModelTable(analysisModelDy).buildSummaryEntityNum();
        Map<String, Map<String, Object>> newCustomEntryMap = createCustomEntryMao(customEntryEntity,summaryEntityNumber,newCustomDimMap);
        // Both fields are assigned only after the map is complete, so a failure while building it
        // leaves them at 0 and null.
        customEntryCount = customEntryEntityRowCount;
        customEntryMap = newCustomEntryMap;
    }

    /**
     * Maps each dimension number to field names. The model's dimension fields, plus the set
     * getDimPkFieldSet derives from them, are split at the first dot only, e.g. "org.number" and
     * "org.name" give org → {number, name}, and "a.b.c" gives a → {b.c}. A name without a dot,
     * such as "amount", maps to an empty set, and when it equals a dimension number it replaces
     * the fields gathered for it so far.
     */
    private Map<String,Set<String>> createCustomDimMap(Long analysisModelId) {
        Set<String> dimFieldSet = PAAnalysisModelHelper.getDimFieldSet(analysisModelId);
        Set<String> dimPkFieldSet = PAAnalysisModelHelper.getDimPkFieldSet(dimFieldSet);
        dimFieldSet.addAll(dimPkFieldSet);
        Map<String, Set<String>> newCustomDimMap = new HashMap<>(8);
        for (String dimField : dimFieldSet) {
            // 维度字段
            if (dimField.contains(".")) {
                String[] split = dimField.split("\\.", 2);
                String dimNumber = split[0];
                String dimFieldNumber = split[1];
                if (newCustomDimMap.containsKey(dimNumber)) {
                    Set<String> curDimFieldSet = newCustomDimMap.get(dimNumber);
                    curDimFieldSet.add(dimFieldNumber);
                } else {
                    Set<String> newDimFieldSet = new HashSet<>();
                    newDimFieldSet.add(dimFieldNumber);
                    newCustomDimMap.put(dimNumber, newDimFieldSet);
                }
            }
            // 其他字段
            else {
                newCustomDimMap.put(dimField, new HashSet<>());
            }
        }
        return newCustomDimMap;
    }

    private Map<String, Map<String, Object>> createCustomEntryMao(DynamicObjectCollection customEntryEntity, String entityNumber, Map<String, Set<String>> newCustomDimMap) {
        Map<String, Map<String, Object>> newCustomEntryMap = new HashMap<>(8);
        // Metadata for the summary entity is fetched once and shared by every entry's
        // ScriptBuilder.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (DynamicObject customEntryDy : customEntryEntity) {
            int seq = customEntryDy.getInt("seq");
            Map<String,Object> dataMap = new HashMap<>();
            String conditionJson = customEntryDy.getString("filterconditionjson_tag");
            // Rows without filter JSON, or whose JSON deserialises to null, get no map entry at
            // all.
            if (StringUtils.isEmpty(conditionJson)) {
                continue;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            if (filterCondition == null) {
                continue;
            }
            // Only the script value is kept; the description in ValueAndDesc is dropped.
            ScriptBuilder scriptBuilder = new ScriptBuilder(mainEntityType, filterCondition);
            ScriptBuilder.ValueAndDesc valueAndDesc = scriptBuilder.buildScript();
            String scriptStr = valueAndDesc.getValue();
            dataMap.put("scriptStr",scriptStr);
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();

            Set<String> fieldNameSet = new HashSet<>(filterRowList.size());
            for (SimpleFilterRow filterRow : filterRowList) {
                String fieldName = filterRow.getFieldName();
                fieldNameSet.add(fieldName);
                String compareType = filterRow.getCompareType();
                // For compare types "-1" and "-2", the first filter value is also cast to String
                // and added as a field name; rows of other types add only their own field name.
                if (StringUtils.equals("-1",compareType) || StringUtils.equals("-2",compareType)) {
                    List<FilterValue> valueList = filterRow.getValue();
                    if (valueList != null && !valueList.isEmpty()) {
                        FilterValue filterValue = valueList.get(0);
                        fieldNameSet.add((String) filterValue.getValue());
                    }
                }
            }

            dataMap.put("fieldNameSet",fieldNameSet);

            // 源维度
            DynamicObject sourceDimDy = customEntryDy.getDynamicObject("sourcedim");
            // A missing source dimension just leaves out the sourceDimNumber key.
            if (sourceDimDy != null) {
                String sourceDimNumber = sourceDimDy.getString("number");
                dataMap.put("sourceDimNumber",sourceDimNumber);
            }

            // 目标维度
            DynamicObject targetDimDy = customEntryDy.getDynamicObject("targetdim");
            // Without a target dimension, the row is dropped even though its script was already
            // built.
            if (targetDimDy == null) {
                continue;
            }

            String targetDimNumber = targetDimDy.getString("number");
            dataMap.put("targetDimNumber",targetDimNumber);
            String dimensionType = targetDimDy.getString("dimensiontype");
            // 默认值
            String defaultTextValue = customEntryDy.getString("defaulttextvalue");

            // 构建默认值
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            // Only these four dimension types set defaultValue; any other type leaves the key out,
            // and a null enum would make the switch throw.
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA: {
                    DynamicObject dimensionSourceDy = targetDimDy.getDynamicObject("dimensionsource");
                    // Without a dimension source, the default lookup uses
                    // bos_assistantdata_detail.
                    String dimensionSource = dimensionSourceDy != null ? dimensionSourceDy.getString("number") : "bos_assistantdata_detail";
                    DataType dimDataType = ModelUtil.getDimDataType(dimensionType, dimensionSource);

                    if(StringUtils.isNotEmpty(defaultTextValue)){
                        // The model's fields for the target dimension decide which columns
                        // expandDefaultValue loads; a null or empty set falls back to id.
                        Set<String> fieldSet = newCustomDimMap.get(targetDimNumber);
                        if (dimDataType == DataType.LongType) {
                            // The text is converted to a long key, and a null conversion result
                            // becomes 0L before the lookup.
                            Long longDefaultTextValue = PAUtil.safeToLong(defaultTextValue);
                            if(longDefaultTextValue == null){
                                longDefaultTextValue = 0L;
                            }
                            Map<String,Object> defaultValueMap = expandDefaultValue(longDefaultTextValue, dimensionSource, fieldSet);
                            // defaultValue here is a field-to-value map, or null when no record
                            // matched, whereas the empty-text branch below stores a plain 0L or a
                            // single space, so readers must handle each of these shapes.
                            dataMap.put("defaultValue",defaultValueMap);
                        }else {
                            Map<String,Object> defaultValueMap = expandDefaultValue(defaultTextValue, dimensionSource, fieldSet);
                            dataMap.put("defaultValue",defaultValueMap);
                        }
                    }else {
                        if(dimDataType == DataType.LongType){
                            dataMap.put("defaultValue",0L);
                        }else{
                            dataMap.put("defaultValue"," ");
                        }
                    }
                    break;
                }
                case OTHER:
                case DENUMS:{
                    // OTHER and DENUMS dimensions keep the raw text; empty text becomes a single
                    // space, as for non-long base data.
                    if(StringUtils.isNotEmpty(defaultTextValue)){
                        dataMap.put("defaultValue",defaultTextValue);
                    }else {
                        dataMap.put("defaultValue"," ");
                    }
                    break;
                }
            }
            newCustomEntryMap.put(String.valueOf(seq), dataMap);
        }
        return newCustomEntryMap;
    }

    /**
     * Loads one record of entityNumber by pkId with only the requested fields and copies each into
     * a map, replacing an OrmLocaleValue with its getLocaleValue text; e.g. fieldSet {number,
     * name} yields number and the locale text of name. Returns null when no record is found;
     * reassigning fieldSet to the singleton id set leaves the caller's set unchanged.
     */
    private Map<String,Object> expandDefaultValue(Object pkId, String entityNumber, Set<String> fieldSet){
        if(fieldSet == null || fieldSet.isEmpty()) {
            fieldSet = Collections.singleton("id");
        }
        String selectFields = String.join(",", fieldSet);
        DynamicObject defaultDy = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNumber, selectFields);
        if(defaultDy == null){
            return null;
        }
        Map<String,Object> defaultMap = new HashMap<>(fieldSet.size());
        for (String field : fieldSet) {
            Object defaultValue = defaultDy.get(field);
            if (defaultValue instanceof OrmLocaleValue) {
                defaultMap.put(field, ((OrmLocaleValue) defaultValue).getLocaleValue());
            } else {
                defaultMap.put(field,defaultValue);
            }
        }
        return defaultMap;
    }


    public DerivationRule getDerivationRule() {
        return derivationRule;
    }

    public String getDerivationMode() {
        return derivationMode;
    }

    public int getCustomEntryCount() {
        return customEntryCount;
    }

    public Map<String, Map<String, Object>> getCustomEntryMap() {
        return customEntryMap;
    }

    public MappingRelationDTO getMappingRelationDTO() {
        return mappingRelationDTO;
    }

    public MappingTableDTO getMappingTableDTO() {
        return mappingTableDTO;
    }
}
