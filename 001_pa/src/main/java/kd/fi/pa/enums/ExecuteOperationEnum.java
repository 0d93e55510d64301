/*
 * Names the operation an execution performs (fetching data, running a rule or running a process),
 * with "0" as OTHER.
 */
package kd.fi.pa.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum ExecuteOperationEnum {

    /**
     * 取数
     */
    FETCH_DATA("1"),

    /**
     * 规则执行
     */
    RULE_EXECUTE("2"),

    /**
     * 流程执行
     */
    PROCESS_EXECUTE("3"),

    /**
     * 其他
     */
    OTHER("0");

    private final String code;

    ExecuteOperationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ExecuteOperationEnum getExecuteOperationEnum(String code) {
        // Empty or null codes fall back to OTHER. Otherwise the match is case-insensitive, and
        // unknown codes such as "4" throw KDBizException.
        if (StringUtils.isEmpty(code)) {
            return OTHER;
        }
        ExecuteOperationEnum[] values = ExecuteOperationEnum.values();
        for (ExecuteOperationEnum executeOperationEnum : values) {
            if (executeOperationEnum.getCode().equalsIgnoreCase(code)) {
                return executeOperationEnum;
            }
        }
        throw new KDBizException("[FI-PA] ExecuteOperationEnum code is undefined");
    }
}
