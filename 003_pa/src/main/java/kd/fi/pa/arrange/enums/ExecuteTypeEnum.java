/*
 * Pairs the manual and automatic run types with codes "1" and "2"; getExecuteTypeEnum maps a
 * stored code back to its constant and throws KDBizException when none matches, null included.
 */
package kd.fi.pa.arrange.enums;

import kd.bos.exception.KDBizException;

/**
 * 运行类型
 */
public enum ExecuteTypeEnum {

    MANUAL("1"),
    AUTO("2");

    private final String code;

    ExecuteTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ExecuteTypeEnum getExecuteTypeEnum(String code) {
        for (ExecuteTypeEnum operationEnum : ExecuteTypeEnum.values()) {
            if (operationEnum.getCode().equalsIgnoreCase(code)) {
                return operationEnum;
            }
        }
        throw new KDBizException("[FI-PA] ExecuteTypeEnum code is undefined");
    }
}
