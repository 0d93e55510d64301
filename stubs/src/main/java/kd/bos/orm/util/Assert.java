/* Stand-in for the host class kd.bos.orm.util.Assert: argument checks that throw IllegalArgumentException. */
package kd.bos.orm.util;

import java.util.Collection;

public class Assert {

    public static void notNull(Object o, String message) {
        if (o == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notEmpty(Collection<?> c, String message) {
        if (c == null || c.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notEmpty(Object[] a, String message) {
        if (a == null || a.length == 0) {
            throw new IllegalArgumentException(message);
        }
    }
}
