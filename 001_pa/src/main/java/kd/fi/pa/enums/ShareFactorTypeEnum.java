/*
 * Maps the share factor codes "0" and "1" to PERIOD and FIXED.
 */
package kd.fi.pa.enums;

/**
 * @Description:份额类型
 */
public enum ShareFactorTypeEnum {

    PERIOD("0"),

    FIXED("1");

    final String code;

    ShareFactorTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown or null code returns null rather than throwing, so callers must check the result.
     */
    public static ShareFactorTypeEnum getEnum(String code) {
        ShareFactorTypeEnum[] values = values();
        for (ShareFactorTypeEnum shareFactorType : values) {
            if (shareFactorType.getCode().equals(code)) {
                return shareFactorType;
            }
        }
        return null;
    }
}
