/*
 * Lists how a zero share factor is treated: excluded from allocation (code "1", the default) or
 * replaced by the average (code "2").
 */
package kd.fi.pa.common.enums;

import kd.bos.exception.KDBizException;

public enum ZeroShareFactorTypeEnum {
    // 不参与分摊
    NOT_PARTICIPATING("1"),
    // 平均值
    AVERAGE("2");

    private String value;

    ZeroShareFactorTypeEnum(String value) {
        this.value = value;
    }

    public static ZeroShareFactorTypeEnum getDefaultValue() {
        return NOT_PARTICIPATING;
    }

    public String getType() {
        return value;
    }

    /**
     * Codes overlap with NegativeShareFactorTypeEnum: "1" means NOT_PARTICIPATING here but ORIGIN
     * there, so a stored value must be decoded by the enum of its own field.
     */
    public static ZeroShareFactorTypeEnum getZeroShareFactorTypeEnum(final String value) {
        for (ZeroShareFactorTypeEnum zeroShareFactorTypeEnum : ZeroShareFactorTypeEnum.values()) {
            if (zeroShareFactorTypeEnum.getType().equals(value)) {
                return zeroShareFactorTypeEnum;
            }
        }
        throw new KDBizException("[FI-PA] ZeroShareFactorTypeEnum type is undefined");
    }
}
