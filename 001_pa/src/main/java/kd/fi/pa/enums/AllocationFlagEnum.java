/*
 * Tags an allocation as driven by amount/ratio values ("0") or by sender and receiver data ("1").
 */
package kd.fi.pa.enums;

public enum AllocationFlagEnum {

    /**
     * 金额/比例
     */
    VALUE("0"),

    /**
     * 发送方数据与接收方数据
     */
    SENDER("1");

    private final String code;

    AllocationFlagEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
