/* Stand-in for the host class kd.bos.entity.report.FilterItemInfo: one filter field of a report and its value. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo {

    private String propName;
    private Object value;
    private String compareType = "=";

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }
}
