package kd.fi.pa.common.enums;

/**
 * Value of the "enable" field of base data and rules; "1" means enabled.
 */
public enum EnableStatusEnum {

    /**
     * 启用
     */
    enable("1");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    /**
     * The stored field holds the text "1", so compare it as a string.
     */
    public String getCodeString() {
        return code;
    }
}
