package kd.fi.pa.enums;

/**
 * Row kind of a model table (collectstatus): 0 detail, 1 collected summary.
 */
public enum PACollectStatusEnum {

    /**
     * 明细
     */
    DETAIL((byte) 0),

    /**
     * 可归集(汇总)
     */
    COLLECT((byte) 1);

    private final byte code;

    PACollectStatusEnum(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * The byte code widened to long: DETAIL gives 0L, COLLECT gives 1L.
     */
    public long getLongCode() {
        return code;
    }
}
