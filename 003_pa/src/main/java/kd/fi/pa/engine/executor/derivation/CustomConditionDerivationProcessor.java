/*
 * Derives dimension values by evaluating a script condition for each configured custom entry,
 * visited in sequence order from 1 to the configured count. Each entry whose script returns true
 * sets its target dimension, either from another dimension of the result row or from its default
 * value. The result row is created at the first hit, and later conditions are evaluated against it
 * instead of the source row, so earlier hits can influence later ones and a later hit overwrites
 * the same target. Script inputs can be plain fields, dimension ids, or fields of a dimension's
 * source base data loaded by id.
 */
package kd.fi.pa.engine.executor.derivation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.common.util.ScriptEngine;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.model.anamodel.Dimension;

public class CustomConditionDerivationProcessor extends AbstractDerivationProcessor {

    private static final long serialVersionUID = 4026517417104695658L;
    private static final Log logger = LogFactory.getLog(CustomConditionDerivationProcessor.class);

    /**
     * Number of custom entries; entries are keyed by their sequence as a string, "1" through this
     * count.
     */
    private int rowCount;
    /**
     * Per entry: scriptStr, fieldNameSet, sourceDimNumber, targetDimNumber and defaultValue.
     */
    private Map<String, Map<String, Object>> customEntryMap;
    /**
     * Resolves the dimension named before the dot in a script field to its source base-data
     * entity.
     */
    private Map<String, Dimension> dimensionMap;

    public CustomConditionDerivationProcessor(DerivationBusinessDTO derivationBusinessDTO) {
        init(derivationBusinessDTO);
    }

    private void init(DerivationBusinessDTO derivationBusinessDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        this.rowCount = derivationRuleConfigDTO.getCustomEntryCount();
        this.customEntryMap = derivationRuleConfigDTO.getCustomEntryMap();
        this.dimensionMap = derivationBusinessDTO.getModelConfigDTO().getAnalysisModelDimension().getDimensionMap();
    }


    @Override
    public DerivationResult derive(PARowXProcessor sourceRowXProcessor, PARowMetaBuilder resultRowMetaBuilder) {
        DerivationResult derivationResult = new DerivationResult(false);
        // 逐明细依次判断
        PARowXProcessor resultRowXProcessor = null;
        for (int i = 1; i <= rowCount; i++) {
            String seq = String.valueOf(i);
            Map<String, Object> valueMap = customEntryMap.get(seq);
            // A sequence with no entry is skipped.
            if (valueMap != null) {
                String scriptStr = (String) valueMap.get("scriptStr");
                Set<String> fieldNameSet = (Set<String>) valueMap.get("fieldNameSet");
                // 已有推导结果时，下一条明细的条件基于上一条的推导结果判断，否则基于源行
                PARowXProcessor conditionRowXProcessor = resultRowXProcessor != null ? resultRowXProcessor : sourceRowXProcessor;
                Map<String, Object> fieldValueMap = createScriptFieldValueMap(conditionRowXProcessor, fieldNameSet);
                Boolean result = (Boolean)ScriptEngine.getEngine().runScript(scriptStr, fieldValueMap);
                // A null script result counts as false.
                if (result != null && result) {
                    derivationResult.setHit(true);
                    // Created once at the first hit and reused, so every later hit writes into the
                    // same row.
                    if (resultRowXProcessor == null) {
                        resultRowXProcessor = resultRowMetaBuilder.createConversion(sourceRowXProcessor);
                        derivationResult.setResultRowXProcessor(resultRowXProcessor);
                    }
                    deriveDimValues(resultRowXProcessor, valueMap);
                }
            }
        }
        return derivationResult;
    }

    private void deriveDimValues(PARowXProcessor resultRowXProcessor, Map<String, Object> valueMap) {
        String sourceDimNumber = (String)valueMap.get("sourceDimNumber");
        String targetDimNumber = (String)valueMap.get("targetDimNumber");
        Object defaultValue = valueMap.get("defaultValue");

        if (!StringUtils.isEmpty(sourceDimNumber)) { // 返回值是维度
            // Read from the result row, so a value derived by an earlier entry is the one copied;
            // a null falls back to the default.
            Object sourceValueSpecial = resultRowXProcessor.getValueSpecial(sourceDimNumber);
            if (sourceValueSpecial != null) {
                resultRowXProcessor.updateValue(targetDimNumber, sourceValueSpecial);
            } else {
                updateTargetDimDefaultValue(resultRowXProcessor, targetDimNumber, defaultValue);
            }
        } else {
            // 返回值是默认值
            updateTargetDimDefaultValue(resultRowXProcessor, targetDimNumber, defaultValue);
        }
    }

    /**
     * "dim.id" yields the dimension value itself, "dim.field" a field of the dimension's base-data
     * record, and a name without a dot the row value. Splitting with limit 2 turns "a.b.c" into
     * dimension "a" and field "b.c".
     */
    private Map<String, Object> createScriptFieldValueMap(PARowXProcessor rowXProcessor, Set<String> fieldNameSet) {
        Map<String, Object> paramValueMap = new HashMap<>(fieldNameSet.size() * 2);
        for (String fieldName : fieldNameSet) {
            Object fieldValue = null;
            if (fieldName.contains(".")) {
                String[] split = fieldName.split("\\.", 2);
                String dimNumber = split[0];
                String dimFieldNumber = split[1];
                if ("id".equals(dimFieldNumber)) {
                    fieldValue = rowXProcessor.getValue(dimNumber);
                } else {
                    // 查询字段为维度对应基础资料的字段
                    fieldValue = fetchDatabaseFieldValue(dimNumber, dimFieldNumber, rowXProcessor.getValue(dimNumber));
                }
            } else { // 普通字段
                fieldValue = rowXProcessor.getValue(fieldName);
            }
            // 值为空时赋默认值""
            if (fieldValue == null) {
                // Scripts never see null; a missing value becomes an empty string.
                fieldValue = "";
            }
            paramValueMap.put(fieldName, fieldValue);
        }
        return paramValueMap;
    }

    /**
     * An unknown dimension, or one without a source entity, raises KDBizException; a dimension
     * value with no matching record is logged and gives null.
     */
    private Object fetchDatabaseFieldValue(String dimNumber, String dimFieldNumber, Object dimValue) {
        if (dimValue == null) {
            return null;
        }
        Dimension dimension = this.dimensionMap.get(dimNumber);
        if (dimension == null) {
            throw new KDBizException("dimension " + dimNumber + " is not exist");
        }
        String srcEntityNum = dimension.getSrcEntityNum();
        if (StringUtils.isEmpty(srcEntityNum)) {
            throw new KDBizException("dimension " + dimNumber + "'s srcEntityNum is not exist");
        }

        DynamicObject dimDataDy = BusinessDataServiceHelper.loadSingleFromCache(dimValue, srcEntityNum, dimFieldNumber);
        if (dimDataDy == null) {
            logger.warn("[FI-PA] dimension {}'s value {} is not exist", dimNumber, dimValue);
            return null;
        }
        Object dimFieldValue = dimDataDy.get(dimFieldNumber);
        // Multi-language fields yield the current-locale text.
        if(dimFieldValue instanceof OrmLocaleValue){
            return ((OrmLocaleValue) dimFieldValue).getLocaleValue();
        }
        return dimFieldValue;
    }

    /**
     * A null default leaves the target unchanged; a Map default contributes its "id" entry, e.g.
     * {id: 1001, name: ...} writes 1001.
     */
    private void updateTargetDimDefaultValue(PARowXProcessor resultRowXProcessor, String targetDimNumber, Object defaultValue) {
        if (defaultValue != null) {
            if (defaultValue instanceof Map) {
                Object id = ((Map<?, ?>) defaultValue).get("id");
                resultRowXProcessor.updateValue(targetDimNumber, id);
            } else {
                resultRowXProcessor.updateValue(targetDimNumber, defaultValue);
            }
        }
    }
}
