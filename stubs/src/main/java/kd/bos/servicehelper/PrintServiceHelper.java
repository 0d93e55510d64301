/* Stand-in for the host class kd.bos.servicehelper.PrintServiceHelper: named by the code only as a logger category. */
package kd.bos.servicehelper;

public class PrintServiceHelper {
}
