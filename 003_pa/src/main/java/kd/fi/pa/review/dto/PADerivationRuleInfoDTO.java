/*
 * Carries what the trace shows for a derivation step: the owning business rule, the derivation
 * mode, the mapping source and the source and target dimension lists. It is a plain bean with no
 * checks, and every field starts null, so a reader must test each field it uses. The list getters
 * return the stored list itself, so a change made to a returned list shows in the DTO.
 */
package kd.fi.pa.review.dto;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.DerivationTypeEnum;

/**
 * 推导步骤的追溯信息. Which of sourceBaseData and mappingRelationship is set depends on the derivation mode.
 */
public class PADerivationRuleInfoDTO {

    // 业务规则ID
    private Long businessRuleId;
    // 业务规则名称
    private String businessRuleName;
    // 推导方式
    private DerivationTypeEnum derivationModeEnum;
    // 映射表的基础资料（映射表方式）
    private DynamicObject sourceBaseData;
    // 映射关系（映射关系方式）
    private DynamicObject mappingRelationship;
    // 源维度
    private List<DynamicObject> sourceDimensionList;
    // 目标维度
    private List<DynamicObject> targetDimensionList;

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    /**
     * The id is a boxed Long, so an unset rule reads as null rather than 0.
     */
    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public String getBusinessRuleName() {
        return businessRuleName;
    }

    public void setBusinessRuleName(String businessRuleName) {
        this.businessRuleName = businessRuleName;
    }

    public DerivationTypeEnum getDerivationModeEnum() {
        return derivationModeEnum;
    }

    /**
     * Nothing here clears sourceBaseData or mappingRelationship when the mode changes, so a reader
     * should pick the one that matches the mode rather than whichever is non-null.
     */
    public void setDerivationModeEnum(DerivationTypeEnum derivationModeEnum) {
        this.derivationModeEnum = derivationModeEnum;
    }

    public DynamicObject getSourceBaseData() {
        return sourceBaseData;
    }

    public void setSourceBaseData(DynamicObject sourceBaseData) {
        this.sourceBaseData = sourceBaseData;
    }

    public DynamicObject getMappingRelationship() {
        return mappingRelationship;
    }

    public void setMappingRelationship(DynamicObject mappingRelationship) {
        this.mappingRelationship = mappingRelationship;
    }

    public List<DynamicObject> getSourceDimensionList() {
        return sourceDimensionList;
    }

    /**
     * The list is stored as passed, not copied, and may be null; the same holds for the target
     * list below.
     */
    public void setSourceDimensionList(List<DynamicObject> sourceDimensionList) {
        this.sourceDimensionList = sourceDimensionList;
    }

    public List<DynamicObject> getTargetDimensionList() {
        return targetDimensionList;
    }

    public void setTargetDimensionList(List<DynamicObject> targetDimensionList) {
        this.targetDimensionList = targetDimensionList;
    }
}
