/*
 * Maps the single-letter bill status codes "A", "B" and "C" to STORAGE, SUBMITTED and AUDITED.
 */
package kd.fi.pa.enums;

import kd.bos.exception.KDBizException;

/**
 * @Description:单据状态
 */
public enum StatusEnum {


    STORAGE("A"),
    SUBMITTED("B"),
    AUDITED("C");

    private final String code;

    StatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Throws KDBizException for any other code, including null and lowercase letters such as "a".
     */
    public static StatusEnum getEnumByCode(String code) {
        for (StatusEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit StatusEnum by " + code);
    }
}
