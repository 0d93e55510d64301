/* Stand-in for the host class kd.bos.dataentity.utils.ObjectUtils: emptiness of values, strings, arrays, collections and maps. */
package kd.bos.dataentity.utils;

public class ObjectUtils {

    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
