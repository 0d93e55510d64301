package kd.fi.pa.enums;

import kd.bos.exception.KDBizException;

/**
 * Kinds of node in the data trace graph. The code is the node's "type" in the JSON that the trace
 * control receives and sends back on a click.
 */
public enum DataReviewNodeTypeEnum {

    // 常规节点（汇总或明细）
    NODE("node"),
    // 更多源头节点，点击后继续向左追溯
    SOURCE_NODE("source"),
    // 多匹配（折叠）节点，点击后选择要展开的明细
    MORE_NODE("more");

    private final String code;

    DataReviewNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Lookup is exact. An unknown code throws.
     */
    public static DataReviewNodeTypeEnum getEnumByCode(String code) {
        for (DataReviewNodeTypeEnum value : values()) {
            // The match is case-sensitive. A null code matches nothing and throws below rather
            // than a NullPointerException.
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new KDBizException("not exist DataReviewNodeTypeEnum by " + code);
    }
}
