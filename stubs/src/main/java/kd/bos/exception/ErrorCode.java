/* Stand-in for the host class kd.bos.exception.ErrorCode: an error code and its message pattern. */
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
