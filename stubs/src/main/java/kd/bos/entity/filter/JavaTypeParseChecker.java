/* Stand-in for the host class kd.bos.entity.filter.JavaTypeParseChecker: checks that a filter value parses as a Java number. */
package kd.bos.entity.filter;

import kd.bos.exception.KDBizException;

public class JavaTypeParseChecker {

    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException("无效的整数：" + value);
        }
    }
}
