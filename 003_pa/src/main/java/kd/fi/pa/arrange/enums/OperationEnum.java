/*
 * Codes the four operations EXECUTE, PENDING, CANCEL_PENDING and TERMINATION as "1" to "4";
 * getOperationEnum matches a code case-insensitively and throws KDBizException when nothing
 * matches, null included.
 */
package kd.fi.pa.arrange.enums;

import kd.bos.exception.KDBizException;

/**
 * 操作类型
 */
public enum OperationEnum {

    EXECUTE("1"),
    PENDING("2"),
    CANCEL_PENDING("3"),
    TERMINATION("4");

    private final String code;

    OperationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static OperationEnum getOperationEnum(String code) {
        for (OperationEnum operationEnum : OperationEnum.values()) {
            if (operationEnum.getCode().equalsIgnoreCase(code)) {
                return operationEnum;
            }
        }
        throw new KDBizException("[FI-PA] OperationEnum code is undefined");
    }
}
