package kd.fi.pa.arrangement.param.backend;

/**
 * 提示信息事件参数: messageType is one of success, warning, error, info.
 */
public class ShowMessageEventParam extends EventParam {

    // 提示类型
    private String messageType;
    // 提示内容
    private String message;

    public String getMessageType() {
        return messageType;
    }

    /**
     * The value is stored as given, with no check against the four message types.
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
