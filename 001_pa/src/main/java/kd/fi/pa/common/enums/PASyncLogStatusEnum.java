package kd.fi.pa.common.enums;

/**
 * Status of an execution log and of its rule, adjustment and result rows (execution_status).
 * The codes are the stored values: 2 is success and 9 failure, the same codes that queries on
 * execution_status compare with.
 */
public enum PASyncLogStatusEnum {

    /**
     * 新建
     */
    NEW("0"),

    /**
     * 执行中
     */
    PROCESSING("1"),

    /**
     * 成功
     */
    SUCCESS("2"),

    /**
     * 未生效: a step that succeeded inside a run that as a whole did not
     */
    NO_EFFECTIVE("3"),

    /**
     * 失败
     */
    FAILURE("9");

    private final String code;

    PASyncLogStatusEnum(String code) {
        this.code = code;
    }

    /**
     * This is the stored execution_status text; compare with it rather than with name().
     */
    public String getCodeString() {
        return code;
    }

    /**
     * Null or an unknown code gives null, which callers treat as "not successful".
     */
    public static PASyncLogStatusEnum getEnum(String code) {
        for (PASyncLogStatusEnum status : values()) {
            // Calling equals on the constant's code means a null argument matches nothing instead
            // of throwing.
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
