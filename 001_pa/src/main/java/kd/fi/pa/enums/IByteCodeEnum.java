package kd.fi.pa.enums;

/**
 * The same contract as {@link kd.fi.pa.common.enums.IByteCodeEnum}, under the name this package's callers use.
 */
public interface IByteCodeEnum<T extends Enum<T>> extends kd.fi.pa.common.enums.IByteCodeEnum<T> {}
