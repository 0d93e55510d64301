/* Stand-in for the host class kd.bos.dataentity.utils.StringUtils: string checks, handed on to commons-lang3. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    /** Whether a value is null or its text is blank. */
    public static boolean isBlank(Object o) {
        return o == null || isBlank(o.toString());
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /** An object is blank when it is null or its text is blank. */
    public static boolean isNotBlank(Object o) {
        return o != null && isNotBlank(o.toString());
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean contains(CharSequence s, CharSequence search) {
        return org.apache.commons.lang3.StringUtils.contains(s, search);
    }

    public static boolean isNumeric(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }

    public static String[] split(String s, String separators) {
        return org.apache.commons.lang3.StringUtils.split(s, separators);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(Iterable<?> items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String abbreviate(String s, int maxWidth) {
        return org.apache.commons.lang3.StringUtils.abbreviate(s, maxWidth);
    }
}
