package kd.fi.pa.arrangement.result;

import java.io.Serializable;

/**
 * 事件执行结果: what one designer event returns to the front end. code is the event's
 * TaskNodeActionEnum code, set by the caller after the event ran; data is the event's payload.
 */
public class ActionEventResult implements Serializable {

    public static final long serialVersionUID = 1L;

    // 事件编码
    private String code;
    // 是否成功
    private boolean success;
    // 提示信息
    private String message;
    // 返回数据
    private Object data;

    /**
     * The code stays null here, and the caller sets it with setCode after the event ran.
     */
    public ActionEventResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static ActionEventResult of(boolean success, String message, Object data) {
        return new ActionEventResult(success, message, data);
    }

    public static ActionEventResult success(Object data) {
        // A success carries no message, only data.
        return new ActionEventResult(true, null, data);
    }

    public static ActionEventResult fail(String message) {
        // A failure carries only its message, and its data is null.
        return new ActionEventResult(false, message, null);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
