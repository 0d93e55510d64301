/* Stand-in for the host class kd.bos.entity.filter.ControlFilter: the values and compare type of one filter panel field. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {

    private final String fieldName;
    private String compareType;
    private final List<Object> value = new ArrayList<>();

    public ControlFilter(String fieldName, String compareType, List<Object> values) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        if (values != null) {
            value.addAll(values);
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }
}
