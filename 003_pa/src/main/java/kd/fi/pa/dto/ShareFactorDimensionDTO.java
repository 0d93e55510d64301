package kd.fi.pa.dto;

import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * One dimension value of a share factor entry row; a row's list of these is stored as JSON in
 * "dimensionjson_tag". number is the dimension number ("period" for the period), value the stored
 * value (a basedata id, an enum value or text).
 */
public class ShareFactorDimensionDTO {

    // 维度编码
    private String number;
    // 维度类型
    private DimensionTypeEnum dimensionType;
    // 维度值
    private Object value;

    /**
     * A no-argument constructor with setters lets JSON binding fill the fields one by one.
     */
    public ShareFactorDimensionDTO() {
    }

    public ShareFactorDimensionDTO(String number, DimensionTypeEnum dimensionType, Object value) {
        this.number = number;
        this.dimensionType = dimensionType;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public DimensionTypeEnum getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(DimensionTypeEnum dimensionType) {
        this.dimensionType = dimensionType;
    }

    /**
     * The type depends on the dimension: a basedata id, an enum value or text. Check it before
     * casting.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
