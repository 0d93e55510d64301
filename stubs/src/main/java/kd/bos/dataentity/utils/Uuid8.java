/* Stand-in for the host class kd.bos.dataentity.utils.Uuid8: short random ids. */
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {

    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
