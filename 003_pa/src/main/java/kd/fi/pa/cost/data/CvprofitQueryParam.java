/*
 * A mutable bean of the board's query conditions whose equals and hashCode cover all ten fields,
 * so a change to any single condition makes two params differ. orgsetId starts as an empty
 * LinkedHashSet, which keeps org ids in insertion order and drops duplicates; its setter may
 * replace it with any Set, or with null. Because the hash depends on mutable fields, a param used
 * as a map or set key must not be changed while it is stored.
 */
package kd.fi.pa.cost.data;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Query conditions of the cost-volume-profit board: what is analysed (a schema or a snapshot) and the
 * org set, period and dimension member filter. Stored as JSON in snapshots and in the page cache.
 */
public class CvprofitQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 分析类型：pa_cvprofitschema 或 pa_cvprofitsnapshoot
    private String analysistype;
    // 分析对象（方案或快照）id
    private Long analysisobjectId;
    // 分析对象名称
    private String name;
    // 分析模型id
    private Long modelId;
    // 组织集合
    private Set<Long> orgsetId = new LinkedHashSet<>();
    // 期间实体
    private String periodentity;
    // 期间id
    private Long periodId;
    // 维度id
    private Long dimensionId;
    // 维度成员显示文本
    private String dimensionmember;
    // 维度成员条件
    private String dimensionmember_tag;

    public String getAnalysistype() {
        return analysistype;
    }

    public void setAnalysistype(String analysistype) {
        this.analysistype = analysistype;
    }

    public Long getAnalysisobjectId() {
        return analysisobjectId;
    }

    public void setAnalysisobjectId(Long analysisobjectId) {
        this.analysisobjectId = analysisobjectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * Returns the live set, so adding ids here changes this param's equality and hash.
     */
    public Set<Long> getOrgsetId() {
        return orgsetId;
    }

    /**
     * Replaces the whole set. After null, getOrgsetId returns null, and equals still works because
     * Objects.equals accepts null on either side.
     */
    public void setOrgsetId(Set<Long> orgsetId) {
        this.orgsetId = orgsetId;
    }

    public String getPeriodentity() {
        return periodentity;
    }

    public void setPeriodentity(String periodentity) {
        this.periodentity = periodentity;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionmember() {
        return dimensionmember;
    }

    public void setDimensionmember(String dimensionmember) {
        this.dimensionmember = dimensionmember;
    }

    public String getDimensionmember_tag() {
        return dimensionmember_tag;
    }

    public void setDimensionmember_tag(String dimensionmember_tag) {
        this.dimensionmember_tag = dimensionmember_tag;
    }

    /**
     * Two params are equal when every condition is equal, so a changed filter is noticed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also turns away null and lets subclasses through.
        if (!(o instanceof CvprofitQueryParam)) {
            return false;
        }
        CvprofitQueryParam that = (CvprofitQueryParam) o;
        // Set equality ignores order, so orgs {1, 2} and {2, 1} compare equal although the
        // LinkedHashSet iterates them differently. The display name is compared too, so renaming
        // alone makes two params unequal.
        return Objects.equals(analysistype, that.analysistype) && Objects.equals(analysisobjectId, that.analysisobjectId)
                && Objects.equals(name, that.name) && Objects.equals(modelId, that.modelId)
                && Objects.equals(orgsetId, that.orgsetId) && Objects.equals(periodentity, that.periodentity)
                && Objects.equals(periodId, that.periodId) && Objects.equals(dimensionId, that.dimensionId)
                && Objects.equals(dimensionmember, that.dimensionmember)
                && Objects.equals(dimensionmember_tag, that.dimensionmember_tag);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal params always give equal
        // hashes. The set's hash does not depend on order either.
        return Objects.hash(analysistype, analysisobjectId, name, modelId, orgsetId, periodentity, periodId, dimensionId,
                dimensionmember, dimensionmember_tag);
    }
}
