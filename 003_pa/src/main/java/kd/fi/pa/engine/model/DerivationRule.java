/*
 * Loads a derivation rule record by id from the "pa_derivationrule" cache, together with the
 * analysis model it points to in "pa_analysismodel", and copies its header values and entry
 * collections into a new DerivationRule. After loading, genEntrySeqFromTargetField uses the
 * mapping-table entity's metadata to work out which entry the mapping-table target fields belong
 * to. It stores that entry's formatted "seq" alias in entrySeqField. That step reads
 * derivationMode, mappingMapType and mtTargetEntryEntity, so it only gives a correct result once
 * those setters have run. It can throw PABusinessException when the target fields span more than
 * one entry.
 */
package kd.fi.pa.engine.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enginealgox.utils.FieldUtil;

/**
 * 推导规则模型类
 *
 */
public class DerivationRule extends AbstractRule {

    private static final long serialVersionUID = -7234412850024294462L;

    private Long id;

    private String number;

    private String name;

    /**
     * Full analysis model record, loaded from "pa_analysismodel" using the rule's
     * "analysismodel_id" value rather than taken from the rule's own reference.
     */
    private DynamicObject analysisModel;

    private String derivationMode;

    private String mappingMap;

    /**
     * Entity type number passed to EntityMetadataCache in genEntrySeqFromTargetField; its own key
     * is removed from the entity map so that only its entries are checked as field prefixes.
     */
    private String mappingMapType;
    /**
     * Read from the record's "entitycondtionjson_tag" field.
     */
    private String entityConditionTag;

    private String derivationMulVal;
    /**
     * Derived rather than loaded: it stays null unless genEntrySeqFromTargetField finds
     * mapping-table target fields inside exactly one entry, and then holds that entry's formatted
     * "seq" alias.
     */
    private String entrySeqField;

    private DynamicObjectCollection mtSourceEntryEntity;

    /**
     * Rows of this collection supply the "mt_m_targetfield_number" values that
     * genEntrySeqFromTargetField matches against entry prefixes.
     */
    private DynamicObjectCollection mtTargetEntryEntity;

    private DynamicObject mappingRelationShip;

    private DynamicObjectCollection sourceEntryEntity;

    private DynamicObjectCollection targetEntryEntity;

    private DynamicObjectCollection customEntryEntity;

    private DynamicObjectCollection sendEntryEntity;

    @Override
    public DerivationRule createModel(Long id) {
        DerivationRule rule = new DerivationRule();
        DynamicObject derivationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_derivationrule");
        long analysisModelId = derivationRuleDy.getLong("analysismodel_id");
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");

        rule.setId(id);
        rule.setNumber(derivationRuleDy.getString("number"));
        rule.setName(derivationRuleDy.getString("name"));
        rule.setAnalysisModel(analysisModelDy);
        rule.setDerivationMode(derivationRuleDy.getString("derivationmode"));
        rule.setSendEntryEntity(derivationRuleDy.getDynamicObjectCollection("sendentryentity"));
        rule.setMappingMap(derivationRuleDy.getString("mappingmap"));
        rule.setMappingMapType(derivationRuleDy.getString("mappingmaptype"));
        rule.setMappingRelationShip(derivationRuleDy.getDynamicObject("mappingrelationship"));
        rule.setEntityConditionTag(derivationRuleDy.getString("entitycondtionjson_tag"));
        rule.setDerivationMulVal(derivationRuleDy.getString("derivationmulval"));
        rule.setSourceEntryEntity(derivationRuleDy.getDynamicObjectCollection("source_entryentity"));
        rule.setTargetEntryEntity(derivationRuleDy.getDynamicObjectCollection("target_entryentity"));
        rule.setMtSourceEntryEntity(derivationRuleDy.getDynamicObjectCollection("mt_source_entryentity"));
        rule.setMtTargetEntryEntity(derivationRuleDy.getDynamicObjectCollection("mt_target_entryentity"));
        rule.setCustomEntryEntity(derivationRuleDy.getDynamicObjectCollection("custom_entryentity"));
        // May throw PABusinessException, in which case no rule is returned.
        rule.genEntrySeqFromTargetField();
        return rule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public String getDerivationMode() {
        return derivationMode;
    }

    public void setDerivationMode(String derivationMode) {
        this.derivationMode = derivationMode;
    }

    public DynamicObjectCollection getSendEntryEntity() {
        return sendEntryEntity;
    }

    public void setSendEntryEntity(DynamicObjectCollection sendEntryEntity) {
        this.sendEntryEntity = sendEntryEntity;
    }

    public String getMappingMap() {
        return mappingMap;
    }

    public void setMappingMap(String mappingMap) {
        this.mappingMap = mappingMap;
    }

    public String getMappingMapType() {
        return mappingMapType;
    }

    public void setMappingMapType(String mappingMapType) {
        this.mappingMapType = mappingMapType;
    }

    public String getEntityConditionTag() {
        return entityConditionTag;
    }

    public void setEntityConditionTag(String entityConditionTag) {
        this.entityConditionTag = entityConditionTag;
    }

    public String getDerivationMulVal() {
        return derivationMulVal;
    }

    public void setDerivationMulVal(String derivationMulVal) {
        this.derivationMulVal = derivationMulVal;
    }

    public DynamicObject getMappingRelationShip() {
        return mappingRelationShip;
    }

    public void setMappingRelationShip(DynamicObject mappingRelationShip) {
        this.mappingRelationShip = mappingRelationShip;
    }

    public DynamicObjectCollection getMtSourceEntryEntity() {
        return mtSourceEntryEntity;
    }

    public void setMtSourceEntryEntity(DynamicObjectCollection mtSourceEntryEntity) {
        this.mtSourceEntryEntity = mtSourceEntryEntity;
    }

    public DynamicObjectCollection getMtTargetEntryEntity() {
        return mtTargetEntryEntity;
    }

    public void setMtTargetEntryEntity(DynamicObjectCollection mtTargetEntryEntity) {
        this.mtTargetEntryEntity = mtTargetEntryEntity;
    }

    public DynamicObjectCollection getSourceEntryEntity() {
        return sourceEntryEntity;
    }

    public void setSourceEntryEntity(DynamicObjectCollection sourceEntryEntity) {
        this.sourceEntryEntity = sourceEntryEntity;
    }

    public DynamicObjectCollection getTargetEntryEntity() {
        return targetEntryEntity;
    }

    public void setTargetEntryEntity(DynamicObjectCollection targetEntryEntity) {
        this.targetEntryEntity = targetEntryEntity;
    }

    public DynamicObjectCollection getCustomEntryEntity() {
        return customEntryEntity;
    }

    public void setCustomEntryEntity(DynamicObjectCollection customEntryEntity) {
        this.customEntryEntity = customEntryEntity;
    }

    public String getEntrySeqField() {
        return entrySeqField;
    }

    public void setEntrySeqField(String entrySeqField) {
        this.entrySeqField = entrySeqField;
    }

    /**
     * For example, with entries "entryentity" and "subentry", the target fields
     * "entryentity.amount" and "entryentity.qty" both map to the same alias of "entryentity.seq",
     * so entrySeqField gets that alias. Adding "subentry.qty" would give two aliases and an
     * exception. A header field with no entry prefix adds nothing.
     */
    public void genEntrySeqFromTargetField() {
        // The set collapses several fields from the same entry into one alias, so its size counts
        // distinct entries; insertion order keeps iterator().next() predictable.
        Set<String> fieldSet = new LinkedHashSet<>(3);
        if (mtTargetEntryEntity == null) {
            return;
        }
        // Only mapping-table derivation uses an entry sequence; every other mode leaves
        // entrySeqField as it is.
        if (!DerivationTypeEnum.DERIVATION_MAPPING_TABLE.getType().equals(this.getDerivationMode())) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getMappingMapType());
        Map<String, EntityType> entryMap = mainEntityType.getAllEntities();
        // Removes the key equal to the mapping type itself, so the header entity is not matched as
        // if it were an entry.
        entryMap.remove(getMappingMapType());
        // The trailing '.' makes prefixes exact entry names: "entryentity." matches
        // "entryentity.amount" but not "entryentity2.amount".
        List<String> entryKeySet = entryMap.keySet().stream().map(entryKey -> entryKey + '.').collect(Collectors.toList());
        if (!entryKeySet.isEmpty()) {
            for (DynamicObject dy : mtTargetEntryEntity) {
                String mTargetField = dy.getString("mt_m_targetfield_number");
                for (String entryKey : entryKeySet) {
                    if (mTargetField.startsWith(entryKey)) {
                        String seq = entryKey + "seq";
                        // The raw "entry.seq" path is turned into the alias form from
                        // FieldUtil.otherFormatAlias, so entrySeqField holds that alias rather
                        // than the dotted path.
                        String seqFieldFormat = FieldUtil.otherFormatAlias(seq);
                        fieldSet.add(seqFieldFormat);
                    }
                }
            }
        }
        // Two or more distinct aliases mean the target fields come from different entries; the
        // localized message says cross-entry multi-field configuration is not supported and the
        // business rule must be changed.
        if (fieldSet.size() > 1) {
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS,
                    ResManager.loadKDString("“业务规则>推导>赋值到目标维度>实体对象字段”不支持配置跨分录的多个字段，请修改业务规则。", "DerivationRule_0", "fi-pa-business"));
        }
        // No target field lies in an entry, so entrySeqField keeps its previous value, which is
        // null for a newly built rule.
        if (fieldSet.isEmpty()) {
            return;
        }
        // The set holds exactly one alias at this point.
        entrySeqField = fieldSet.iterator().next();
    }
}
