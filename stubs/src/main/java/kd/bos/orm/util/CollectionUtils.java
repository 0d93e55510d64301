/* Stand-in for the host class kd.bos.orm.util.CollectionUtils. */
package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static <T> List<T> arrayToList(T[] array) {
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }

    /** The array cut into pieces of at most size items. */
    public static <T> List<T[]> splitArray(T[] array, int size) {
        List<T[]> parts = new ArrayList<>();
        for (int i = 0; i < array.length; i += size) {
            parts.add(Arrays.copyOfRange(array, i, Math.min(array.length, i + size)));
        }
        return parts;
    }
}
