package kd.fi.pa.engine.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Error codes of the engine. BUSINESS carries a message meant for the user (a rule or data
 * problem); SYSTEM marks a technical failure whose detail belongs in the log. The codes have no
 * message pattern of their own: an exception's message is its first argument.
 */
public enum PABusinessErrorCodeBox {
    /**
     * The empty message pattern is why an exception's args alone make up its message.
     */
    BUSINESS("fi.pa.engine.business", ""),
    SYSTEM("fi.pa.engine.system", "");

    private final String code;
    private final String message;

    PABusinessErrorCodeBox(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        // A new ErrorCode on each call; match compares by code string, so instance identity never
        // matters.
        return new ErrorCode(code, message);
    }

    public String getCode() {
        return code;
    }

    /**
     * True when the throwable is a host exception carrying this box's error code.
     */
    public boolean match(Throwable throwable) {
        if (!(throwable instanceof KDBizException)) {
            return false;
        }
        ErrorCode errorCode = ((KDBizException) throwable).getErrorCode();
        // A host exception without an error code matches no box.
        return errorCode != null && code.equals(errorCode.getCode());
    }
}
