package kd.fi.pa.enums;

/**
 * Whether a detail row of a model table has been taken into its summary (operationstatus).
 */
public enum OperationStatusEnum {

    /**
     * 未汇总
     */
    UNUSED((byte) 0),

    /**
     * 已汇总
     */
    USED((byte) 1);

    private final byte code;

    OperationStatusEnum(byte code) {
        this.code = code;
    }

    /**
     * The byte code widened to int: UNUSED gives 0, USED gives 1.
     */
    public int getIntCode() {
        return code;
    }

    public long getLongCode() {
        return code;
    }
}
