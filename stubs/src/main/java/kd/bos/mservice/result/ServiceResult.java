/* Stand-in for the host class kd.bos.mservice.result.ServiceResult: the reply of a business service. */
package kd.bos.mservice.result;

import java.io.Serializable;

public class ServiceResult<T> implements Serializable {

    private boolean success;
    private String message;
    private T data;

    public ServiceResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> ServiceResult<T> success(T data) {
        return new ServiceResult<>(true, null, data);
    }

    public static <T> ServiceResult<T> error() {
        return new ServiceResult<>(false, null, null);
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }
}
