/* Stand-in for the host class kd.bos.orm.util.ReflectionUtils. */
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionUtils {

    public static void makeAccessible(AccessibleObject member) {
        member.setAccessible(true);
    }
}
