package kd.fi.pa.enums;

/**
 * Role of a required dimension of an analysis model (dimension_entry.necessity_dim): "0" org,
 * "1" period, "2" account. Other dimensions leave the field blank.
 */
public enum DimensionNecessityEnum {

    /**
     * 组织
     */
    ORG("0"),

    /**
     * 期间
     */
    PERIOD("1"),

    /**
     * 科目
     */
    ACCOUNT("2");

    /**
     * These are stored text codes "0" to "2", matched by value, not by ordinal, so reordering the
     * constants is harmless.
     */
    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null, blank or an unknown code gives null: the dimension has no required role.
     */
    public static DimensionNecessityEnum getEnum(String code) {
        for (DimensionNecessityEnum necessity : values()) {
            // Calling equals on the constant's code lets a null argument fall through to null
            // without throwing.
            if (necessity.code.equals(code)) {
                return necessity;
            }
        }
        return null;
    }
}
