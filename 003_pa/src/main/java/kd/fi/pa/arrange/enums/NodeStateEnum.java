/*
 * Gives node-level execution states the codes "1" to "4", with a lookup that throws KDBizException
 * on unmatched codes. UN_EXECUTING is "4" here but "6" in ExecuteStateEnum, so node codes must be
 * decoded with this enum.
 */
package kd.fi.pa.arrange.enums;

import kd.bos.exception.KDBizException;

/**
 * 执行状态
 */
public enum NodeStateEnum {

    EXECUTING("1"),
    EXECUTE_SUCCESS("2"),
    EXECUTE_FAIL("3"),
    UN_EXECUTING("4");

    private final String code;

    NodeStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static NodeStateEnum getNodeStateEnum(String code) {
        for (NodeStateEnum operationEnum : NodeStateEnum.values()) {
            if (operationEnum.getCode().equalsIgnoreCase(code)) {
                return operationEnum;
            }
        }
        throw new KDBizException("[FI-PA] NodeExecuteStateEnum code is undefined");
    }
}
