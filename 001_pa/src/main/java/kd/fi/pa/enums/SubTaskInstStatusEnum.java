/*
 * Gives sub-task instance statuses the byte codes 1 to 5 through the IByteCodeEnum contract.
 * getCode unboxes the stored Byte, and parse delegates to the static getEnum, which maps a byte
 * back to its constant.
 */
package kd.fi.pa.enums;

import kd.fi.pa.common.enums.IByteCodeEnum;

public enum SubTaskInstStatusEnum implements IByteCodeEnum<SubTaskInstStatusEnum> {
    PREPARE((byte) 1),
    DOING((byte) 2),
    DONE((byte) 3),
    FAILED((byte) 4),
    CANCEL((byte) 5);

    private final Byte value;

    SubTaskInstStatusEnum(Byte value) {
        this.value = value;
    }

    @Override
    public byte getCode() {
        return value;
    }

    @Override
    public SubTaskInstStatusEnum parse(Byte code) {
        return SubTaskInstStatusEnum.getEnum(code);
    }

    /**
     * A null code, or any byte outside 1 to 5 such as 0 or 6, returns null. Null is checked first
     * because the switch unboxes the Byte.
     */
    public static SubTaskInstStatusEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 1:
                return SubTaskInstStatusEnum.PREPARE;
            case 2:
                return SubTaskInstStatusEnum.DOING;
            case 3:
                return SubTaskInstStatusEnum.DONE;
            case 4:
                return SubTaskInstStatusEnum.FAILED;
            case 5:
                return SubTaskInstStatusEnum.CANCEL;
            default:
                return null;
        }
    }
}
