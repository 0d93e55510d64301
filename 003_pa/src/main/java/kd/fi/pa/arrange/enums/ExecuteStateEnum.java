/*
 * Maps six execution states to codes "1" to "6"; the lookup compares case-insensitively and throws
 * KDBizException for any unmatched code.
 */
package kd.fi.pa.arrange.enums;

import kd.bos.exception.KDBizException;

/**
 * 执行状态
 */
public enum ExecuteStateEnum {

    EXECUTING("1"),
    EXECUTE_SUCCESS("2"),
    EXECUTE_FAIL("3"),
    PENDING("4"),
    STOPPING("5"),
    UN_EXECUTING("6");

    private final String code;

    ExecuteStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null code matches nothing, since equalsIgnoreCase(null) is false, so it also ends in the
     * KDBizException.
     */
    public static ExecuteStateEnum getExecuteStateEnum(String code) {
        for (ExecuteStateEnum operationEnum : ExecuteStateEnum.values()) {
            if (operationEnum.getCode().equalsIgnoreCase(code)) {
                return operationEnum;
            }
        }
        throw new KDBizException("[FI-PA] ExecuteStateEnum code is undefined");
    }
}
