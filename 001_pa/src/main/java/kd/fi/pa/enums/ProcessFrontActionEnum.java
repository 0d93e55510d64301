/*
 * Maps the string codes of flow dashboard front-end actions to enum constants. getEnumByCode scans
 * the constants in declaration order and throws KDBizException when no code matches.
 */
package kd.fi.pa.enums;

import kd.bos.exception.KDBizException;

/**
 * @Description:流程仪表盘插件交互触发行为
 */
public enum ProcessFrontActionEnum {

    TO_SAVE("toSave"),
    TO_SUBMIT("toSubmit"),
    HIGHLIGHT("highLight"),
    CANCEL_HIGHLIGHT("cancelHighLight"),
    UPDATE_NODE("updateNode"),
    CLEAR("clear");

    private final String code;

    ProcessFrontActionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matching is exact and case-sensitive, so "highlight" throws where "highLight" resolves to
     * HIGHLIGHT. A null code matches nothing and also throws.
     */
    public static ProcessFrontActionEnum getEnumByCode(String code) {
        for (ProcessFrontActionEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit ProcessFrontActionEnum by " + code);
    }
}
