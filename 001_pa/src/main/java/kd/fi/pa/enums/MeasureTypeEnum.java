package kd.fi.pa.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * Measure type (measuretype): 1 ordinary, 2 calculation.
 */
public enum MeasureTypeEnum {

    /**
     * 普通指标
     */
    ORDINARY(1),

    /**
     * 计算指标
     */
    CALCULATION(2);

    private final Integer code;

    MeasureTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Null or an unknown code gives null.
     */
    public static MeasureTypeEnum getEnum(Integer code) {
        for (MeasureTypeEnum type : values()) {
            // type.code is never null, so equals with a null argument just gives false.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Non-numeric or empty text gives null.
     */
    public static MeasureTypeEnum getEnum(String code) {
        // StringUtils.isNumeric from commons-lang3 is false for null, empty text, signs and
        // decimal points.
        return StringUtils.isNumeric(code) ? getEnum(Integer.valueOf(code)) : null;
    }
}
