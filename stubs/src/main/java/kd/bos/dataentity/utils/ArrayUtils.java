/* Stand-in for the host class kd.bos.dataentity.utils.ArrayUtils. */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static boolean contains(Object[] array, Object item) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, item);
    }

    public static boolean contains(int[] array, int item) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, item);
    }

    public static <T> T[] add(T[] array, T item) {
        return org.apache.commons.lang3.ArrayUtils.add(array, item);
    }
}
