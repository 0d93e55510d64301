package kd.fi.pa.enums;

/**
 * How a calculation measure aggregates its source measure over periods (aggregationtype). The
 * summary handlers accumulate the previous period's value with the current one.
 */
public enum AggregationTypeEnum {

    /**
     * 累计
     */
    SUM(1);

    private final int code;

    AggregationTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null or an unknown code gives null.
     */
    public static AggregationTypeEnum getEnum(Integer code) {
        for (AggregationTypeEnum type : values()) {
            // The null check must come first, because type.code == code unboxes code and would
            // throw NullPointerException.
            if (code != null && type.code == code) {
                return type;
            }
        }
        return null;
    }
}
