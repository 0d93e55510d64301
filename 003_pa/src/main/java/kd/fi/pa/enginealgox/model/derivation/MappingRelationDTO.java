/*
 * Turns a derivation rule's mapping relationship into a lookup table. The keys are source
 * dimension values joined with commas, and each value is an array of target dimension values. The
 * constructor reads the ordered source and target dimension numbers from the rule and records a
 * default value for each target. It then queries the pa_mappingrelationship entry rows, parses
 * each side's JSON text into a map and picks out the values in dimension-number order. Each array
 * follows targetDimNumbers order, and a key built with the public joinDimValues from values in
 * sourceDimNumbers order matches the map's keys.
 */
package kd.fi.pa.enginealgox.model.derivation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.executor.derivation.AbstractDerivationProcessor;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 映射关系
 */
public class MappingRelationDTO implements Serializable {
    private static final long serialVersionUID = 1848976321210437008L;
    /**
     * Log lines from this class are recorded under the AbstractDerivationProcessor class name.
     */
    private static final Log logger = LogFactory.getLog(AbstractDerivationProcessor.class);
    private static final String DELIMITER = ",";
    private List<String> sourceDimNumbers;
    private List<String> targetDimNumbers;
    /**
     * Key is the comma-joined source values; the value array lines up index by index with
     * targetDimNumbers.
     */
    private Map<String, Object[]> sourceTargetDimValues;
    /**
     * Holds only targets that have a non-empty default; the others are absent from the map.
     */
    private Map<String, Object> targetDimDefaultValues;

    public MappingRelationDTO(DerivationRule derivationRule) {
        init(derivationRule);
    }

    private void init(DerivationRule derivationRule) {

        DynamicObjectCollection sourceEntryEntity = derivationRule.getSourceEntryEntity();
        // Entry order is kept, and it fixes both the order of values in each key and the order
        // used when extracting.
        sourceDimNumbers = sourceEntryEntity.stream()
                .map(dy -> dy.getDynamicObject("sourcefield").getString("number"))
                .collect(Collectors.toList());

        targetDimNumbers = new ArrayList<>(16);
        targetDimDefaultValues = new HashMap<>(16);
        DynamicObjectCollection targetEntryEntity = derivationRule.getTargetEntryEntity();

        for (DynamicObject dy : targetEntryEntity) {
            DynamicObject targetDy = dy.getDynamicObject("targetfield");
            String defaultText = dy.getString("default_text_e");
            String defaultTextId = dy.getString("default_text");
            String targetNumber = targetDy.getString("number");
            String dimensionType = targetDy.getString("dimensiontype");
            String entityNumber = targetDy.getString("dimensionsource_id");

            targetDimNumbers.add(targetNumber);

            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);

            // For OTHER and DENUMS dimensions the default is the display text; for other types it
            // is the id text.
            if (DimensionTypeEnum.OTHER == dimensionTypeEnum || DimensionTypeEnum.DENUMS == dimensionTypeEnum) {
                if (StringUtils.isNotEmpty(defaultText)) {
                    targetDimDefaultValues.put(targetNumber, defaultText);
                }
            } else {
                if (StringUtils.isNotEmpty(defaultTextId)) {
                    DataType dimDataType = ModelUtil.getDimDataType(dimensionType, entityNumber);

                    // The id text is converted when the dimension stores longs, so "1001" becomes
                    // 1001L; text that is not numeric throws NumberFormatException.
                    if (dimDataType == DataType.LongType) {
                        targetDimDefaultValues.put(targetNumber, Long.valueOf(defaultTextId));
                    } else {
                        targetDimDefaultValues.put(targetNumber, defaultTextId);
                    }

                }
            }
        }

        Long relationshipId = derivationRule.getMappingRelationShip().getLong("id");
        List<SourceTarget<Map<String, Object>, Map<String, Object>>> relationshipValues
                = parseMappingRelationshipValues(relationshipId);

        // Runs after the defaults are built, so the defaults are set even when the relationship
        // has no rows.
        sourceTargetDimValues = buildSourceTargetMapping(sourceDimNumbers, targetDimNumbers, relationshipValues);
    }

    /**
     * Each entry row yields one pair: the parsed source JSON and the parsed target JSON.
     */
    private List<SourceTarget<Map<String, Object>, Map<String, Object>>> parseMappingRelationshipValues(Long relationshipId) {

        List<SourceTarget<Map<String, Object>,
                Map<String, Object>>> values = new ArrayList<>(16);

        String selectFields = "entryentity.sourcedimtext source_dimtext," +
                "entryentity.targetdimtext target_dimtext";

        QFilter idFilter = new QFilter("id", "=", relationshipId);
        // try-with-resources closes the DataSet even if parsing a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMappingRelationship",
                "pa_mappingrelationship", selectFields, new QFilter[]{idFilter}, null)) {
            for (Row row : ds) {
                String sourceDimText = row.getString("source_dimtext");
                String targetDimText = row.getString("target_dimtext");

                values.add(new SourceTarget<>(
                        parseJsonText(sourceDimText),
                        parseJsonText(targetDimText)));
            }
        }
        return values;
    }

    private Map<String, Object> parseJsonText(String text) {
        return JSON.parseObject(text, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Source dims [org, account] with source {"org":100,"account":"A1"} give the key "100,A1",
     * which maps to the target values in target order. A later row with the same key overwrites
     * the earlier one.
     */
    private Map<String, Object[]> buildSourceTargetMapping(List<String> sourceDimNumbers,
                                                           List<String> targetDimNumbers,
                                                           List<SourceTarget<Map<String, Object>,
                                                                   Map<String, Object>>> relationshipValues) {
        // Runs before the empty check, so a rule with no source or no target dimensions is
        // rejected even when it has no rows.
        Assert.notEmpty(sourceDimNumbers, "source dimensions must not be empty");
        Assert.notEmpty(targetDimNumbers, "target dimensions must not be empty");

        Map<String, Object[]> result = new HashMap<>(16);

        // No rows gives an empty map and a warning, not a failure.
        if (CollectionUtils.isEmpty(relationshipValues)) {
            logger.warn("relationshipValues is empty");
            return result;
        }

        for (SourceTarget<Map<String, Object>, Map<String, Object>> relationshipValue : relationshipValues) {
            String sourceDimValueKey = joinDimValues(extractDimValues(relationshipValue.getSource(), sourceDimNumbers));
            Object[] targetDimValueArray = extractDimValues(relationshipValue.getTarget(), targetDimNumbers);
            result.put(sourceDimValueKey, targetDimValueArray);
        }

        return result;
    }

    /**
     * A dimension missing from the JSON map leaves null in its slot, which becomes an empty
     * segment in a key: [null, 5] joins to ",5".
     */
    private Object[] extractDimValues(Map<String, Object> dimValueMap, List<String> dimNumbers) {
        Object[] values = new Object[dimNumbers.size()];

        for (int i = 0; i < dimNumbers.size(); i++) {
            values[i] = dimValueMap.get(dimNumbers.get(i));
        }

        return values;
    }

    /**
     * Static and public; callers must pass values in sourceDimNumbers order, or the key will not
     * match.
     */
    public static String joinDimValues(Object[] values) {
        return Arrays.stream(values)
                .map(MappingRelationDTO::dimValueToString)
                .collect(Collectors.joining(DELIMITER));
    }

    /**
     * Integer and Long both use toString, so 100 parsed from JSON and 100L read from a row give
     * the same key text "100".
     */
    private static String dimValueToString(Object value) {
        if (value == null) {
            return "";
        }

        if (value instanceof String || value instanceof Long || value instanceof Integer) {
            return value.toString();
        }

        // Dates become epoch milliseconds, so two Dates match only when their millisecond values
        // are equal.
        if (value instanceof Date) {
            Date dateValue = (Date) value;
            return String.valueOf(dateValue.getTime());
        }

        // Uses the primary key, so a loaded base-data object matches a mapping stored by id.
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }

        // Any other type is logged and still keyed by its toString.
        logger.warn("unrecognized dimension type value: {}", value);
        return value.toString();
    }

    public List<String> getSourceDimNumbers() {
        return sourceDimNumbers;
    }

    public void setSourceDimNumbers(List<String> sourceDimNumbers) {
        this.sourceDimNumbers = sourceDimNumbers;
    }

    public List<String> getTargetDimNumbers() {
        return targetDimNumbers;
    }

    public void setTargetDimNumbers(List<String> targetDimNumbers) {
        this.targetDimNumbers = targetDimNumbers;
    }

    public Map<String, Object[]> getSourceTargetDimValues() {
        return sourceTargetDimValues;
    }

    public void setSourceTargetDimValues(Map<String, Object[]> sourceTargetDimValues) {
        this.sourceTargetDimValues = sourceTargetDimValues;
    }

    public Map<String, Object> getTargetDimDefaultValues() {
        return targetDimDefaultValues;
    }

    public void setTargetDimDefaultValues(Map<String, Object> targetDimDefaultValues) {
        this.targetDimDefaultValues = targetDimDefaultValues;
    }
}
