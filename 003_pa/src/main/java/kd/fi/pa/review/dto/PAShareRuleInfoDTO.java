/*
 * Gathers the settings of one allocation business rule for review: the rule id and name, the share
 * type, the share factor, measure and FAS index objects, and the lists of sending and receiving
 * dimensions. It is a plain mutable bean. Each getter returns exactly what its setter stored,
 * including the same list references, and any field that was never set is null.
 */
package kd.fi.pa.review.dto;

import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.ShareTypeEnum;

public class PAShareRuleInfoDTO {

    //业务规则ID
    private Long businessRuleId;

    //业务规则名称
    private String businessRuleName;

    //分摊类型
    private ShareTypeEnum shareTypeEnum;

    //分摊因子
    private DynamicObject shareFactor;

    //度量
    private DynamicObject measure;

    //FAS指标
    private DynamicObject fasIndex;

    //发送维度
    private List<ThreeTuple<DynamicObject,String,String>> sendDimensionInfos;

    //接收维度
    private List<ThreeTuple<DynamicObject,String,String>> receiveDimensionInfos;


    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public String getBusinessRuleName() {
        return businessRuleName;
    }

    public void setBusinessRuleName(String businessRuleName) {
        this.businessRuleName = businessRuleName;
    }

    /**
     * No check ties this share type to the factor, measure or index fields, so callers must fill
     * whichever of them the chosen type needs.
     */
    public ShareTypeEnum getShareTypeEnum() {
        return shareTypeEnum;
    }

    public void setShareTypeEnum(ShareTypeEnum shareTypeEnum) {
        this.shareTypeEnum = shareTypeEnum;
    }

    public DynamicObject getShareFactor() {
        return shareFactor;
    }

    public void setShareFactor(DynamicObject shareFactor) {
        this.shareFactor = shareFactor;
    }

    public DynamicObject getMeasure() {
        return measure;
    }

    public void setMeasure(DynamicObject measure) {
        this.measure = measure;
    }

    public DynamicObject getFasIndex() {
        return fasIndex;
    }

    public void setFasIndex(DynamicObject fasIndex) {
        this.fasIndex = fasIndex;
    }

    /**
     * Each ThreeTuple holds a dimension DynamicObject and two strings that this class does not
     * interpret, and the list is returned as stored, not copied.
     */
    public List<ThreeTuple<DynamicObject, String, String>> getSendDimensionInfos() {
        return sendDimensionInfos;
    }

    public void setSendDimensionInfos(List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos) {
        this.sendDimensionInfos = sendDimensionInfos;
    }

    /**
     * Has the same tuple shape as the sending list but describes the receiving side of the rule,
     * and it is null until setReceiveDimensionInfos is called.
     */
    public List<ThreeTuple<DynamicObject, String, String>> getReceiveDimensionInfos() {
        return receiveDimensionInfos;
    }

    public void setReceiveDimensionInfos(List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos) {
        this.receiveDimensionInfos = receiveDimensionInfos;
    }
}
