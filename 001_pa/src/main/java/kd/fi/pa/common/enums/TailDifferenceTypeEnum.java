/*
 * Lists which receiving row takes the rounding remainder: the highest rate, none, the last line,
 * or the largest absolute rate. Codes A to D are stored as text.
 */
package kd.fi.pa.common.enums;

import kd.bos.exception.KDBizException;

/**
 * 接收尾差类型Enum
 *
 */
public enum TailDifferenceTypeEnum {
    // 接收比例最高维值承担
    MAX_RATE("A"),
    // 不处理，接收额小数位默认为0
    NOT_PROCESS("B"),
    // 尾差自动分摊到最后一条
    LAST_LINE("C"),
    // 接收比例绝对值最大的行承担
    MAX_ABS_RATE("D"),
    ;

    private final String type;

    TailDifferenceTypeEnum(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches ignoring case, so "c" gives LAST_LINE; null or unknown codes raise a KDBizException.
     */
    public static TailDifferenceTypeEnum getTailDifferenceTypeEnum(final String type) {
        for (TailDifferenceTypeEnum tailDifferenceTypeEnum : TailDifferenceTypeEnum.values()) {
            if (tailDifferenceTypeEnum.getType().equalsIgnoreCase(type)) {
                return tailDifferenceTypeEnum;
            }
        }
        throw new KDBizException("[FI-PA] TailDifferenceTypeEnum type is undefined");
    }
}
