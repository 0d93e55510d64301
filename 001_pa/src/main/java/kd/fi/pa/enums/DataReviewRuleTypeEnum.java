/*
 * Deprecated mapping of the rule-type letters "A", "B" and "C" to derivation, share and generate,
 * the same letters BusinessRuleStepTypeEnum uses.
 */
package kd.fi.pa.enums;

import kd.bos.exception.KDBizException;

@Deprecated
public enum DataReviewRuleTypeEnum {

     DERIVATION("A"), SHARE("B"), GENERATE("C");


    private final String code;

    DataReviewRuleTypeEnum(String code) {

        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact match; any other code, null included, throws KDBizException.
     */
    public static DataReviewRuleTypeEnum getEnumByCode(String code) {
        for (DataReviewRuleTypeEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit DataReviewRuleTypeEnum by " + code);
    }

}
