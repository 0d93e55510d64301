package kd.fi.pa.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * Date range of a data-sync parameter (daterange) when its time type is DATE.
 */
public enum DateRangeEnum {

    /**
     * 最近N天(N为0时当日)
     */
    OTHER_DAYS("1"),

    /**
     * 截至N天前
     */
    FEW_DAYS_AGO("2"),

    /**
     * 日期区间
     */
    SOME_DAYS("3"),

    /**
     * 等于某日
     */
    EQUAL_DAY("4"),

    /**
     * 某日之后
     */
    LARGE_DAY("5"),

    /**
     * 某日之前
     */
    LESS_DAY("6"),

    /**
     * 其他
     */
    OTHER("0");

    /**
     * These are stored text codes. "0" belongs to OTHER, which is also the result for a missing
     * code.
     */
    private final String code;

    DateRangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null or empty code gives OTHER; an unknown code throws KDBizException.
     */
    public static DateRangeEnum getDateRangeEnum(String code) {
        if (StringUtils.isEmpty(code)) {
            return OTHER;
        }
        for (DateRangeEnum dateRangeEnum : values()) {
            if (dateRangeEnum.getCode().equalsIgnoreCase(code)) {
                return dateRangeEnum;
            }
        }
        // Unknown codes throw rather than fall back to OTHER, so a bad stored value stops the
        // caller.
        throw new KDBizException("[FI-PA] DateRangeEnum code is undefined");
    }
}
