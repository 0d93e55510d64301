package kd.fi.pa.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * Time type of a data-sync parameter (timetype): by date range or by period.
 */
public enum TimeTypeEnum {

    /**
     * 自然日
     */
    DATE("1"),

    /**
     * 期间
     */
    PERIOD("2"),

    /**
     * 其他
     */
    OTHER("0");

    /**
     * These are stored text codes. "0" belongs to OTHER, which is also the result for a missing
     * code.
     */
    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null or empty code gives OTHER; an unknown code throws KDBizException.
     */
    public static TimeTypeEnum getTimeTypeEnum(String code) {
        if (StringUtils.isEmpty(code)) {
            return OTHER;
        }
        for (TimeTypeEnum timeTypeEnum : values()) {
            if (timeTypeEnum.getCode().equalsIgnoreCase(code)) {
                return timeTypeEnum;
            }
        }
        // Unknown codes throw instead of defaulting to OTHER.
        throw new KDBizException("[FI-PA] TimeTypeEnum code is undefined");
    }
}
