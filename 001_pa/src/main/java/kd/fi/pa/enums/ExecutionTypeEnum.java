/*
 * Tells whether an execution plan runs manually ("1") or on a schedule ("2").
 */
package kd.fi.pa.enums;

/**
 * 执行方案类型
 */
public enum ExecutionTypeEnum {

    /**
     * 手动执行
     */
    MANUAL("1"),

    /**
     * 定时执行
     */
    SYSTEM("2");

    final String code;

    ExecutionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }


    /**
     * Exact match; anything else, null included, returns null rather than throwing, so callers get
     * null to check.
     */
    public static ExecutionTypeEnum getEnum(String code) {
        ExecutionTypeEnum[] values = ExecutionTypeEnum.values();
        for (ExecutionTypeEnum executionTypeEnum : values) {
            if (executionTypeEnum.getCode().equals(code)) {
                return executionTypeEnum;
            }
        }
        return null;
    }
}
