/* Stand-in for the host class kd.bos.login.utils.SystemPropertyUtils: system settings, read from Java system properties ("<tenant>.<key>" before "<key>"). */
package kd.bos.login.utils;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(tenantId + "." + key, System.getProperty(key));
    }
}
