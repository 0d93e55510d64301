/*
 * Contract for coded enums with a description; eq matches either the code string or the constant
 * itself.
 */
package kd.fi.pa.enums;

public interface ICodeEnum {
    String getCode();
    String getDesc();

    default boolean eq(Object code) {
        if (code instanceof String) {
            return getCode().equals(code);
        }
        return equals(code);
    }
}
