/*
 * Business exception that takes its error code from a PABusinessErrorCodeBox, passes message
 * arguments through, and can wrap an underlying cause.
 */
package kd.fi.pa.engine.exception;

import kd.bos.exception.KDBizException;

public class PALockException extends KDBizException {
    private static final long serialVersionUID = -7717913126080142134L;

    public PALockException(PABusinessErrorCodeBox errorCodeBox, Object... args) {
        super(errorCodeBox.getErrorCode(), args);
    }

    public PALockException(Throwable cause, PABusinessErrorCodeBox errorCodeBox, Object... args) {
        super(cause, errorCodeBox.getErrorCode(), args);
    }
}
