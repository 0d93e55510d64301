/*
 * Reads a derivation rule's mapping-table settings into two ordered lists. Relation conditions
 * each pair a source dimension and source field with a base-data field. Target mappings each pair
 * a base-data field with a target dimension, a target field and an optional default. Each
 * dimension is loaded from cache by the id in its entry row, and the leading token of the rule's
 * entry sequence field is kept. All of it is fixed at construction, and only getters are exposed.
 */
package kd.fi.pa.enginealgox.model.derivation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.model.anamodel.Dimension;

public class MappingTableDTO implements Serializable {
    private static final long serialVersionUID = 6223428093236999229L;

    /**
     * Same order as the rule's source entry rows.
     */
    private List<RelationCondition> relationConditions;

    /**
     * Same order as the rule's target entry rows.
     */
    private List<TargetMapping> targetMappings;

    /**
     * Stays null when the rule has no entry sequence field.
     */
    private String baseDataEntrySeq;

    public MappingTableDTO(DerivationRule derivationRule) {
        init(derivationRule);
    }

    private void init(DerivationRule derivationRule) {
        DynamicObjectCollection mtSourceEntryEntity = derivationRule.getMtSourceEntryEntity();
        DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();

        relationConditions = new ArrayList<>(mtSourceEntryEntity.size());

        for (DynamicObject dy : mtSourceEntryEntity) {
            // Looked up in cache as pa_dimension by the row's id, then wrapped as a Dimension.
            DynamicObject sourceDimensionDy = BusinessDataServiceHelper.loadSingleFromCache(
                    dy.getLong("mt_source_id"), "pa_dimension");
            String sourceField = dy.getString("mt_sourcefield_number");
            String baseDataField = dy.getString("mt_m_sourcefield_number");

            RelationCondition relationCondition = new RelationCondition(
                    new Dimension(sourceDimensionDy), sourceField, baseDataField);
            relationConditions.add(relationCondition);
        }

        targetMappings = new ArrayList<>(mtTargetEntryEntity.size());

        for (DynamicObject dy : mtTargetEntryEntity) {
            String baseDataField = dy.getString("mt_m_targetfield_number");
            DynamicObject targetDimensionDy = BusinessDataServiceHelper.loadSingleFromCache(
                    dy.getLong("mt_target_id"), "pa_dimension");
            Dimension targetDimension = new Dimension(targetDimensionDy);
            String targetField = dy.getString("mt_targetfield_number");
            // Stays null when the matching default text for the dimension's kind is empty.
            Object defaultValue = null;
            String mtMDefaultText = dy.getString("mt_m_default_text_e");
            String mtMDefaultTextId = dy.getString("mt_m_default_text");

            // Database-type dimensions take the id text; other dimensions take the display text.
            if (targetDimension.getDimensionType().isDataBaseType()) {
                if (StringUtils.isNotEmpty(mtMDefaultTextId)) {
                    DataType dimDataType = targetDimension.getDataType();
                    // A long-typed dimension converts "42" to 42L, and text that is not numeric
                    // throws NumberFormatException; any other data type keeps the id as a string.
                    if (dimDataType == DataType.LongType) {
                        defaultValue = Long.valueOf(mtMDefaultTextId);
                    } else {
                        defaultValue = mtMDefaultTextId;
                    }
                }
            } else {
                if (StringUtils.isNotEmpty(mtMDefaultText)) {
                    defaultValue = mtMDefaultText;
                }
            }

            TargetMapping targetMapping = new TargetMapping(baseDataField, targetDimension, targetField, defaultValue);
            targetMappings.add(targetMapping);
        }

        String entrySeqField = derivationRule.getEntrySeqField();
        // A null or empty field leaves baseDataEntrySeq null.
        if (StringUtils.isNotEmpty(entrySeqField)) {
            // Keeps only the text before the first space; a value with no space is kept whole.
            int spaceIndex = entrySeqField.indexOf(' ');
            // For example, "fieldA desc" gives "fieldA".
            baseDataEntrySeq = spaceIndex < 0 ? entrySeqField : entrySeqField.substring(0, spaceIndex);
        }
    }

    public List<RelationCondition> getRelationConditions() {
        return relationConditions;
    }

    public List<TargetMapping> getTargetMappings() {
        return targetMappings;
    }

    public String getBaseDataEntrySeq() {
        return baseDataEntrySeq;
    }

    /**
     * Links one source dimension and its field to the base-data field it is matched against.
     */
    public static class RelationCondition implements Serializable {
        private static final long serialVersionUID = 6226657612354993106L;

        private Dimension sourceDimension;

        private String sourceField;

        private String baseDataField;

        public RelationCondition(Dimension sourceDimension, String sourceField, String baseDataField) {
            this.sourceDimension = sourceDimension;
            this.sourceField = sourceField;
            this.baseDataField = baseDataField;
        }

        public Dimension getSourceDimension() {
            return sourceDimension;
        }

        public String getSourceField() {
            return sourceField;
        }

        public String getBaseDataField() {
            return baseDataField;
        }
    }

    /**
     * Names the base-data field whose value fills a target dimension's field, and holds the
     * default, which may be null.
     */
    public static class TargetMapping implements Serializable {
        private static final long serialVersionUID = 3619336958020567052L;

        private String baseDataField;

        private Dimension targetDimension;

        private String targetField;

        private Object defaultValue;

        public TargetMapping(String baseDataField,
                             Dimension targetDimension, String targetField, Object defaultValue) {
            this.baseDataField = baseDataField;
            this.targetDimension = targetDimension;
            this.targetField = targetField;
            this.defaultValue = defaultValue;
        }

        public String getBaseDataField() {
            return baseDataField;
        }

        public Dimension getTargetDimension() {
            return targetDimension;
        }

        public String getTargetField() {
            return targetField;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    }
}
