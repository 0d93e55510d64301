package kd.fi.pa.enums;

/**
 * An enum whose constants are stored as a byte code.
 *
 * @param <T> the enum type itself
 */
public interface IByteCodeEnum<T extends Enum<T>> {

    byte getCode();

    /**
     * Maps a stored code back to its constant; implementations return null for a null or unknown code.
     */
    T parse(Byte code);
}
