/*
 * Serializable holder for the options of one field-matching request: the field being matched, type
 * codes to exclude or to accept in addition, the head and entry scope, bill identifiers, the
 * selection mode and the period scope. It holds no logic; each member is a plain getter or setter
 * over a field, with defaults set where the fields are declared.
 */
package kd.fi.pa.bservice;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class MatchParam implements Serializable {

    /**
     * Constant whose value is the class's simple name as a string.
     */
    public static final String MatchParam = "MatchParam";

    private static final long serialVersionUID = -429831011892266955L;

    /**
     * Stays -1 until a caller sets a match type.
     */
    private int matchtype = -1;

    //当前被匹配字段
    private Object matched;
    // 不能匹配的目标字段类型
    private Set<Integer> notMatchType = new HashSet<>();

    // 扩展的字段类型，考虑多类型的兼容
    private Set<Integer> extMatchDataType = new HashSet<>();

    /**
     * Held as the text true rather than as a boolean.
     */
    private String matchHead = "true";

    /**
     * Boxed Integer, so a setter can store null; it defaults to 2.
     */
    private Integer matchLevel = 2;

    private String billnumber;

    private String matchEntryBill;
    private String matchEntryEntity;

    private String selectMode;

    // 如果匹配期间字段，指定
    private String periodMatchscope;
    private Long periodTypeId;
    /**
     * Untyped like matched, so a period primary key of any form can be stored.
     */
    private Object periodPkvalue;

    public Long getPeriodTypeId() {
        return this.periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public String getPeriodMatchscope() {
        return this.periodMatchscope;
    }

    public void setPeriodMatchscope(String periodMatchscope) {
        this.periodMatchscope = periodMatchscope;
    }

    public Object getPeriodPkvalue() {
        return this.periodPkvalue;
    }

    public void setPeriodPkvalue(Object periodPkvalue) {
        this.periodPkvalue = periodPkvalue;
    }

    public int getMatchtype() {
        return this.matchtype;
    }

    public void setMatchtype(int matchtype) {
        this.matchtype = matchtype;
    }

    /**
     * Returns the live set rather than a copy, so callers can add codes to it directly.
     */
    public Set<Integer> getNotMatchType() {
        return this.notMatchType;
    }

    public void setNotMatchType(Set<Integer> notMatchType) {
        this.notMatchType = notMatchType;
    }

    /**
     * Also returns the live set; the starting value is an empty HashSet, never null, unless a
     * setter stores null.
     */
    public Set<Integer> getExtMatchDataType() {
        return this.extMatchDataType;
    }

    public void setExtMatchDataType(Set<Integer> extMatchDataType) {
        this.extMatchDataType = extMatchDataType;
    }

    public Object getMatched() {
        return this.matched;
    }

    public void setMatched(Object matched) {
        this.matched = matched;
    }

    public Integer getMatchLevel() {
        return this.matchLevel;
    }

    public void setMatchLevel(Integer matchLevel) {
        this.matchLevel = matchLevel;
    }

    public String getBillnumber() {
        return this.billnumber;
    }

    public void setBillnumber(String billnumber) {
        this.billnumber = billnumber;
    }

    public String getMatchEntryBill() {
        return this.matchEntryBill;
    }

    public void setMatchEntryBill(String matchEntryBill) {
        this.matchEntryBill = matchEntryBill;
    }

    public String getMatchEntryEntity() {
        return this.matchEntryEntity;
    }

    public void setMatchEntryEntity(String matchEntryEntity) {
        this.matchEntryEntity = matchEntryEntity;
    }

    public String getMatchHead() {
        return this.matchHead;
    }

    public void setMatchHead(String matchHead) {
        this.matchHead = matchHead;
    }

    public String getSelectMode() {
        return this.selectMode;
    }

    public void setSelectMode(String selectMode) {
        this.selectMode = selectMode;
    }
}
