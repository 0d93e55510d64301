package kd.fi.pa.enums;

/**
 * Comparison of a sender or receiver dimension row of a rule (combofield, comboreceive): the code
 * is the stored letter, the value the filter operator used to build the QFilter.
 */
public enum FilterConditionEnum {

    /**
     * 在...中
     */
    IN("A", "in"),

    /**
     * 不在...中
     */
    NOT_IN("B", "not in"),

    /**
     * 为空
     */
    IS_NULL("C", "is null"),

    /**
     * 不为空
     */
    IS_NOTNULL("D", "is not null"),

    /**
     * 全部
     */
    ALL("E", "");

    private final String code;

    /**
     * ALL's operator is empty, and IS_NULL and IS_NOTNULL take no value; only IN and NOT_IN
     * compare against a list.
     */
    private final String value;

    FilterConditionEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or an unknown code gives null.
     */
    public static FilterConditionEnum getFilterConditionEnum(String code) {
        for (FilterConditionEnum condition : values()) {
            // Calling equals on the constant's code keeps a null argument from throwing.
            if (condition.code.equals(code)) {
                return condition;
            }
        }
        return null;
    }
}
