/*
 * Holds the task instance execution mode codes: "1" for MANUAL and "2" for AUTO.
 */
package kd.fi.pa.enums;

public enum TaskInstExecEnum {
    MANUAL("1"), AUTO("2");
    TaskInstExecEnum(String code) {
        this.code = code;
    }
    private final String code;

    public String getCode() {
        return code;
    }
}
