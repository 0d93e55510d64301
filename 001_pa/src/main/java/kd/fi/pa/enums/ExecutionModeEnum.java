/*
 * Gives the mode of an execution run as a byte from 0 to 4: derive/allocate, write-off, adjust,
 * amortize and undo amortize. It implements IByteCodeEnum, so parse turns a stored byte back into
 * a constant.
 */
package kd.fi.pa.enums;

import kd.bos.util.StringUtils;

public enum ExecutionModeEnum implements IByteCodeEnum<ExecutionModeEnum> {

    /**
     * 推导/分摊
     */
    execute((byte) 0),

    /**
     * 冲销
     */
    writeOff((byte) 1),

    /**
     * 调整
     */
    adjust((byte) 2),

    /**
     * 摊销
     */
    Amortize((byte) 3),

    /**
     * 冲销摊销
     */
    UndoAmortize((byte) 4);

    private final Byte value;


    ExecutionModeEnum(Byte value) {
        this.value = value;
    }

    public static ExecutionModeEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        // An unknown byte such as 9 falls back to execute instead of throwing; only null gives
        // null.
        switch (code) {
            case 0:
                return execute;
            case 1:
                return writeOff;
            case 2:
                return adjust;
            case 3:
                return Amortize;
            case 4:
                return UndoAmortize;
            default:
                return execute;
        }
    }

    @Override
    public byte getCode() {
        return value;
    }

    @Override
    public ExecutionModeEnum parse(Byte code) {
        return getEnum(code);
    }

    public static ExecutionModeEnum getEnum(String code) {
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        // A string that is not a number within byte range, such as "x" or "300", makes
        // Byte.valueOf throw NumberFormatException.
        return getEnum(Byte.valueOf(code));
    }
}
