/* Stand-in for the host class kd.bos.exception.BosErrorCode: the platform error codes the code raises. */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "%s");
    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "%s.%s");
    public static final ErrorCode reportQueryError = new ErrorCode("bos.reportQueryError", "%s");
}
