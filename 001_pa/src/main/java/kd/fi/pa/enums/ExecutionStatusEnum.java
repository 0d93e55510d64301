/*
 * Tracks an execution's status as new, executing, success or fail, with codes "0", "1", "2" and
 * "9".
 */
package kd.fi.pa.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum ExecutionStatusEnum {

    /**
     * 新建
     */
    NEW("0"),

    /**
     * 执行中
     */
    EXECUTING("1"),

    /**
     * 成功
     */
    SUCCESS("2"),

    /**
     * 失败
     */
    FAIL("9"),

    /**
     * 其他
     */
    OTHER("0");

    private final String code;

    ExecutionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ExecutionStatusEnum getExecuteStateEnum(String code) {
        // Empty or null codes give OTHER. NEW and OTHER share code "0", and NEW is declared first,
        // so the case-insensitive scan returns NEW for "0"; OTHER is reached only through an empty
        // code.
        if (StringUtils.isEmpty(code)) {
            return OTHER;
        }
        ExecutionStatusEnum[] values = ExecutionStatusEnum.values();
        for (ExecutionStatusEnum statusEnum : values) {
            if (statusEnum.getCode().equalsIgnoreCase(code)) {
                return statusEnum;
            }
        }
        throw new KDBizException("[FI-PA] ExecutionStatusEnum code is undefined");
    }

}
