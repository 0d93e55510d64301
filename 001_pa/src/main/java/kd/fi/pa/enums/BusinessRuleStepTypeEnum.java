/*
 * Identifies a business rule step as derive ("A"), allocate ("B") or custom generate ("C"), and
 * supplies its localized display name.
 */
package kd.fi.pa.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum BusinessRuleStepTypeEnum {

    /**
     * 推导步骤类型
     */
    DERIVE("A"),

    /**
     * 分摊步骤类型
     */
    ALLOCATE("B"),

    /**
     * 定制步骤类型
     */
    GENERATE("C");

    private final String code;

    BusinessRuleStepTypeEnum(String code) {
        this.code = code;
    }

    /**
     * The match is case-sensitive, so "a" or null throws a KDBizException naming the code instead
     * of returning null.
     */
    public static BusinessRuleStepTypeEnum getEnum(String code) {
        for (BusinessRuleStepTypeEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("unknown business rule step code: " + code);
    }

    public String getCode() {
        return code;
    }

    public String getRuleName() {
        // Switches on the letter code and loads the label by key from the fi-pa-common resources.
        // The empty default is never reached by any of the three constants.
        switch (code) {
            case "A":
                return ResManager.loadKDString("推导", "BusinessRuleStepTypeEnum_0", "fi-pa-common");
            case "B":
                return ResManager.loadKDString("分摊", "BusinessRuleStepTypeEnum_1", "fi-pa-common");
            case "C":
                return ResManager.loadKDString("定制", "BusinessRuleStepTypeEnum_2", "fi-pa-common");
            default:
                return "";
        }
    }
}
