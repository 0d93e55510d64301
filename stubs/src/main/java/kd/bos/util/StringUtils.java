/* Stand-in for the host class kd.bos.util.StringUtils: the same checks as kd.bos.dataentity.utils.StringUtils. */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
