/* Stand-in for the host class kd.bos.exception.KDException: an exception with an ErrorCode whose message is formatted with the arguments. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    static String format(ErrorCode errorCode, Object[] args) {
        String pattern = errorCode == null ? null : errorCode.getMessage();
        if (pattern == null || pattern.isEmpty()) {
            return args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : pattern;
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
