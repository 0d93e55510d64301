/*
 * Maps stored amortization-type codes to average, custom or other, with a lookup that turns empty
 * codes into OTHER.
 */
package kd.fi.pa.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum AmortizeTypeEnum {

    /**
     * 平均摊销
     */
    AVG("1"),

    /**
     * 自定义摊销
     */
    CUSTOM("2"),

    /**
     * 其他
     */
    OTHER("0");

    private final String code;

    AmortizeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static AmortizeTypeEnum getAmortizeTypeEnum(String code) {
        // Null or empty falls back to OTHER. Otherwise the code is matched case-insensitively, so
        // "0" also gives OTHER, and any other value, such as "3", throws KDBizException.
        if (StringUtils.isEmpty(code)) {
            return OTHER;
        }
        AmortizeTypeEnum[] values = AmortizeTypeEnum.values();
        for (AmortizeTypeEnum amortizeTypeEnum : values) {
            if (amortizeTypeEnum.getCode().equalsIgnoreCase(code)) {
                return amortizeTypeEnum;
            }
        }
        throw new KDBizException("[DATA-RSA] AmortizeTypeEnum code is undefined");
    }
}
