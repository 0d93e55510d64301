/* Stand-in for the host class kd.bos.util.ThreadLocals. */
package kd.bos.util;

public class ThreadLocals {

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
