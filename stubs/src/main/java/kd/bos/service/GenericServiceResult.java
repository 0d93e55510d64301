/* Stand-in for the host class kd.bos.service.GenericServiceResult: the reply of a service, with success flag, code and message (the data it is given is not kept: no caller reads it). */
package kd.bos.service;

import java.io.Serializable;

public class GenericServiceResult<T> implements Serializable {

    private Boolean success;
    private String code;
    private String message;

    public GenericServiceResult(Boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
