/*
 * Maps the char codes '0', '1' and '2' to the write-off types BATCH, SINGLE_RULE and
 * SINGLE_ADJUST.
 */
package kd.fi.pa.enums;

/**
 * 冲销码状态转变
 */
public enum WriteOffTypeEnum {
    BATCH('0'),
    SINGLE_RULE('1'),
    SINGLE_ADJUST('2');

    final char code;

    WriteOffTypeEnum(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    /**
     * Compares chars with ==. Returns null instead of throwing when nothing matches, for example
     * '3'.
     */
    public static WriteOffTypeEnum getEnum(char code) {
        WriteOffTypeEnum[] values = values();
        for (WriteOffTypeEnum writeOffTypeEnum : values) {
            if (writeOffTypeEnum.getCode() == code) {
                return writeOffTypeEnum;
            }
        }
        return null;
    }
}
