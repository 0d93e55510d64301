/*
 * Carries the header of a data adjustment bill: analysis system, analysis model, period and org as
 * long ids, plus adjust type, cross-org value and description. The four ids are set either by the
 * four-argument constructor or by convertToLong, which takes each primary key from a
 * DynamicObject. The class is Serializable, so any value stored in crossOrg or adjustDesc must be
 * serializable too.
 */
package kd.fi.pa.dataadjust;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 主单据分析体系，分析模型，期间，组织，调整类型，多核算组织，调整描述
 */
public class DataAdjustBaseInfo implements Serializable {
    /**
     * Fixed serial id; keep it as it is so serialized copies still match after edits to the class.
     */
    private static final long serialVersionUID = -5995262384321854478L;
    //分析体系
    private long analysissystem;
    //分析模型
    private long analysismodel;
    //期间
    private long period;
    //组织
    private long org;
    //调整类型
    private Long adjustType;
    //多核算组织
    private Object crossOrg;
    //描述
    private Object adjustDesc;


    public long getAnalysissystem() {
        return analysissystem;
    }

    public long getAnalysismodel() {
        return analysismodel;
    }

    public long getPeriod() {
        return period;
    }

    public long getOrg() {
        return org;
    }

    public void setAnalysissystem(long analysissystem) {
        this.analysissystem = analysissystem;
    }

    public void setAnalysismodel(long analysismodel) {
        this.analysismodel = analysismodel;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public Long getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(Long adjustType) {
        this.adjustType = adjustType;
    }

    public Object getCrossOrg() {
        return crossOrg;
    }

    public void setCrossOrg(Object crossOrg) {
        this.crossOrg = crossOrg;
    }

    public Object getAdjustDesc() {
        return adjustDesc;
    }

    public void setAdjustDesc(Object adjustdesc) {
        this.adjustDesc = adjustdesc;
    }

    /**
     * A null object maps to 0. A non-null object whose primary key is not a Long fails the cast
     * with ClassCastException.
     */
    private long getDynObjectPk(DynamicObject dyn) {
        return dyn == null ? 0 : (Long) dyn.getPkValue();
    }

    public DataAdjustBaseInfo() {
    }

    /**
     * Sets only the four ids; adjustType, crossOrg and adjustDesc stay null.
     */
    public DataAdjustBaseInfo(long analysissystem, long analysismodel, long period, long org) {
        this.analysissystem = analysissystem;
        this.analysismodel = analysismodel;
        this.period = period;
        this.org = org;
    }

    /**
     * Overwrites all four ids at once, each null argument becoming 0; adjustType, crossOrg and
     * adjustDesc are left as they were.
     */
    public void convertToLong(DynamicObject analysissystem, DynamicObject analysismodel, DynamicObject period, DynamicObject org) {
        this.analysissystem = getDynObjectPk(analysissystem);
        this.analysismodel = getDynObjectPk(analysismodel);
        this.period = getDynObjectPk(period);
        this.org = getDynObjectPk(org);
    }
}
