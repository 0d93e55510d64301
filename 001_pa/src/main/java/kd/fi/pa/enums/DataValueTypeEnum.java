package kd.fi.pa.enums;

/**
 * Value type of a dimension or entity field. The code is kept as text in the field lists of the
 * derivation rule, where a source and a target field must have the same type.
 */
public enum DataValueTypeEnum {

    String(1),

    Int(2),

    Date(3),

    /**
     * 基础资料
     */
    BaseProp(4);

    private final int code;

    DataValueTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Inside this enum a bare String in an expression means the constant, so the class is named in
     * full.
     */
    public java.lang.String getCodeString() {
        return java.lang.String.valueOf(code);
    }
}
