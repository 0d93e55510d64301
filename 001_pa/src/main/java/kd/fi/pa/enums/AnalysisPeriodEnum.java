/*
 * Maps stored codes "1" to "6" to an analysis period relative to now (current or previous month,
 * quarter or year), with "0" as OTHER.
 */
package kd.fi.pa.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum AnalysisPeriodEnum {

    /**
     * 当前月
     */
    CUR_MONTH("1"),

    /**
     * 前一月
     */
    LAST_MONTH("2"),

    /**
     * 当前季度
     */
    CUR_QUARTER("3"),

    /**
     * 上一季度
     */
    LAST_QUARTER("4"),

    /**
     * 当前年度
     */
    CUR_YEAR("5"),

    /**
     * 上一年度
     */
    LAST_YEAR("6"),

    /**
     * 其他
     */
    OTHER("0");

    private final String code;

    AnalysisPeriodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static AnalysisPeriodEnum getAnalysisPeriodEnum(String code) {
        // An empty or null code yields OTHER rather than an error. Codes outside "0" to "6", e.g.
        // "7", fall through the loop to the KDBizException.
        if (StringUtils.isEmpty(code)) {
            return OTHER;
        }
        AnalysisPeriodEnum[] values = AnalysisPeriodEnum.values();
        for (AnalysisPeriodEnum analysisPeriodEnum : values) {
            if (analysisPeriodEnum.getCode().equalsIgnoreCase(code)) {
                return analysisPeriodEnum;
            }
        }
        throw new KDBizException("[DATA-RSA] AnalysisPeriodEnum code is undefined");
    }
}
