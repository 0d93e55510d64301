/*
 * Lists how a negative share factor is handled, by stored code "1" to "3": keep the original
 * value, take the absolute value, or leave it out. ORIGIN is the default.
 */
package kd.fi.pa.common.enums;

import kd.bos.exception.KDBizException;

public enum NegativeShareFactorTypeEnum {
    // 原值
    ORIGIN("1"),
    ABSOLUTE("2"),
    NOT_PARTICIPATING("3");

    private String value;

    public static NegativeShareFactorTypeEnum getDefaultValue() {
        return ORIGIN;
    }

    NegativeShareFactorTypeEnum(String value) {
        this.value = value;
    }

    public String getType() {
        return value;
    }

    /**
     * The comparison is exact and case-sensitive; null or any code other than "1", "2" or "3"
     * raises a KDBizException instead of falling back to the default.
     */
    public static NegativeShareFactorTypeEnum getNegativeShareFactorTypeEnum(final String value) {
        for (NegativeShareFactorTypeEnum negativeShareFactorTypeEnum : NegativeShareFactorTypeEnum.values()) {
            if (negativeShareFactorTypeEnum.getType().equals(value)) {
                return negativeShareFactorTypeEnum;
            }
        }
        throw new KDBizException("[FI-PA] NegativeShareFactorTypeEnum type is undefined");
    }
}
