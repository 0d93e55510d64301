/*
 * Gives each data row's status as a signed byte: zero for source data, positive for rows produced
 * by allocation, derivation, adjustment, write-off, amortization or generation, and negative for
 * offsetting or undo rows. Each constant carries a localized description that getDesc loads on
 * demand, and getEnumByCode turns a stored byte back into a constant.
 */
package kd.fi.pa.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;

/**
 * 数据状态
 */
public enum DataStatusEnum {

    SOURCE((byte) 0, new MultiLangEnumBridge("源数据", "DataStatusEnum_0", "fi-pa-common")),
    ALLOCATE((byte) 1, new MultiLangEnumBridge("分摊生成", "DataStatusEnum_1", "fi-pa-common")),
    DERIVE((byte) 2, new MultiLangEnumBridge("推导生成", "DataStatusEnum_3", "fi-pa-common")),
    ADJUST((byte) 3, new MultiLangEnumBridge("调整生成", "DataStatusEnum_5", "fi-pa-common")),
    WRITE_OFF((byte) 4, new MultiLangEnumBridge("冲销生成", "DataStatusEnum_9", "fi-pa-common")),
    /**
     * 摊销生成
     */
    AMORTIZE((byte) 5, new MultiLangEnumBridge("摊销生成", "DataStatusEnum_7", "fi-pa-common")),
    GENERATE((byte) 8, new MultiLangEnumBridge("定制生成", "DataStatusEnum_11", "fi-pa-common")),

    OFF_ALLOCATE((byte) -1, new MultiLangEnumBridge("分摊对冲", "DataStatusEnum_2", "fi-pa-common")),
    OFF_DERIVE((byte) -2, new MultiLangEnumBridge("推导对冲", "DataStatusEnum_4", "fi-pa-common")),
    OFF_ADJUST((byte) -3, new MultiLangEnumBridge("调整对冲", "DataStatusEnum_6", "fi-pa-common")),
    OFF_AMORTIZE((byte) -5, new MultiLangEnumBridge("摊销对冲", "DataStatusEnum_8", "fi-pa-common")),
    UNDO_AMORTIZE((byte) -6, new MultiLangEnumBridge("冲销摊销", "DataStatusEnum_10", "fi-pa-common"));

    private final byte code;

    private final MultiLangEnumBridge bride;


    DataStatusEnum(byte code, MultiLangEnumBridge bride) {

        this.code = code;
        this.bride = bride;
    }

    /**
     * Widens the byte and keeps its sign, e.g. OFF_DERIVE gives -2L, for callers that store the
     * status as a long.
     */
    public long getLongCode() {
        return getCode();
    }

    public byte getCode() {
        return code;
    }


    /**
     * Only the four OFF_ constants count. UNDO_AMORTIZE (-6) is negative yet returns false, as
     * does every non-negative status.
     */
    public boolean isOffStatus() {
        switch (this) {
            case OFF_DERIVE:
            case OFF_ALLOCATE:
            case OFF_ADJUST:
            case OFF_AMORTIZE:
                return true;
            default:
                return false;
        }
    }


    public String getDesc() {
        return bride.loadKDString();
    }

    /**
     * Linear scan comparing raw bytes; a byte that matches no constant, e.g. 6, throws
     * KDBizException.
     */
    public static DataStatusEnum getEnumByCode(byte code) {
        for (DataStatusEnum enums : values()) {
            if (enums.getCode() == code) {
                return enums;
            }
        }
        throw new KDBizException("not exit DataStatusEnum by " + code);
    }




}
