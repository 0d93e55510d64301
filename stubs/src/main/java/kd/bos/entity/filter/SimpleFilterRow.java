/*
 * Stand-in for the host class kd.bos.entity.filter.SimpleFilterRow: one row of a filter condition (field, compare
 * type id, values, brackets and the logic "0" AND / "1" OR joining it to the next row). A JSON bean.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;
    private String entityNumber;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private List<FilterValue> baseDataIds = new ArrayList<>();
    private String logic = "0";
    private String leftBracket = "";
    private String rightBracket = "";

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, Object... values) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        for (Object v : values) {
            value.add(new FilterValue(v));
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : new ArrayList<>(value);
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<FilterValue> baseDataIds) {
        this.baseDataIds = baseDataIds == null ? new ArrayList<>() : new ArrayList<>(baseDataIds);
    }

    public String getLogic() {
        return logic == null ? "" : logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getLeftBracket() {
        return leftBracket == null ? "" : leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket == null ? "" : rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }
}
