/*
 * Maps the focus target codes "process", "node" and "relation" to constants. getEnumByCode throws
 * KDBizException when no code matches exactly.
 */
package kd.fi.pa.enums;

import kd.bos.exception.KDBizException;

/**
 * @Description:任务聚焦类型
 */
public enum TaskFocusTypeEnum {

    PROCESS("process"),
    NODE("node"),
    RELATION("relation"),
    /**
     * The semicolon on its own line ends the constant list, so new constants go above it.
     */
    ;
    private final String code;

    TaskFocusTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static TaskFocusTypeEnum getEnumByCode(String code) {
        for (TaskFocusTypeEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit TaskFocusTypeEnum by " + code);
    }
}
