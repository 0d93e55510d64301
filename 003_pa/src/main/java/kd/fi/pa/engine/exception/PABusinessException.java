package kd.fi.pa.engine.exception;

import kd.bos.exception.KDBizException;

/**
 * Engine exception tagged with one of the PABusinessErrorCodeBox codes; the args fill the code's
 * message, so a BUSINESS error shows its first arg to the user.
 */
public class PABusinessException extends KDBizException {
    private static final long serialVersionUID = -3377470460361373265L;

    /**
     * The box decides how BusinessTaskResult.failed treats it: only BUSINESS keeps its message for
     * the user.
     */
    public PABusinessException(PABusinessErrorCodeBox errorCodeBox, Object... args) {
        super(errorCodeBox.getErrorCode(), args);
    }

    /**
     * Keeps the cause for the log.
     */
    public PABusinessException(Throwable cause, PABusinessErrorCodeBox errorCodeBox, Object... args) {
        super(cause, errorCodeBox.getErrorCode(), args);
    }
}
