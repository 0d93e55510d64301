package kd.fi.pa.common.enums;

/**
 * An enum whose constants are stored as a byte code. parse maps a stored code back to a constant.
 */
public interface IByteCodeEnum<T extends Enum<T>> {

    byte getCode();

    /**
     * This is an instance method, so parsing needs some constant to call it on.
     */
    T parse(Byte code);

    /**
     * The code as text, for example (byte) 1 gives "1"; this is the form kept in text fields.
     */
    default String getCodeString() {
        return String.valueOf(getCode());
    }
}
