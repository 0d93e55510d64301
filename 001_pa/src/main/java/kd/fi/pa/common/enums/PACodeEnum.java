/*
 * Lets a code-bearing enum compare against either a raw code string or an object.
 */
package kd.fi.pa.common.enums;

public interface PACodeEnum {
    String getCode();

    default boolean eq(Object code) {
        if (code instanceof String) {
            return getCode().equals(code);
        }
        return this.equals(code);
    }
}
