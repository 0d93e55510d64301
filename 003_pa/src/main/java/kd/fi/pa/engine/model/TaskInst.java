/*
 * Holds whether a task was registered and its request id, both fixed at construction, plus a
 * message that can be set later.
 */
package kd.fi.pa.engine.model;

public class TaskInst {
    private final boolean registered;
    private final Long requestId;
    /**
     * Not set by the constructor, so it stays null until setMessage is called.
     */
    private String message;

    public TaskInst(boolean registered, Long requestId) {
        this.registered = registered;
        this.requestId = requestId;
    }


    public boolean isRegistered() {
        return registered;
    }

    public Long getRequestId() {
        return requestId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A null message prints as "null".
     */
    @Override
    public String toString() {
        return "TaskInst{" +
                "registered=" + registered +
                ", requestId=" + requestId +
                ", message=" + message +
                '}';
    }
}
