/* Stand-in for the host class kd.bos.login.utils.StringUtils: the same string checks as kd.bos.dataentity.utils.StringUtils. */
package kd.bos.login.utils;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
