package kd.fi.pa.enums;

/**
 * Scenario of a model-table row or measure (situationtype); 0 is actual data.
 */
public enum PASituationTypeEnum {

    /**
     * 实际
     */
    ACTUAL((byte) 0);

    private final byte code;

    PASituationTypeEnum(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public long getLongCode() {
        return code;
    }

    /**
     * Null, non-numeric or an unknown code gives null.
     */
    public static PASituationTypeEnum getEnum(String code) {
        for (PASituationTypeEnum type : values()) {
            // The byte is compared as its decimal text, so "0" matches ACTUAL but "00" or " 0"
            // does not.
            if (String.valueOf(type.code).equals(code)) {
                return type;
            }
        }
        return null;
    }
}
