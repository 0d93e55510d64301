/*
 * Maps the one-letter stored codes A, B and C to the three derivation types: mapping table, static
 * table and custom matching. Lookup ignores case and throws on a code it does not know.
 */
package kd.fi.pa.common.enums;

import kd.bos.exception.KDBizException;

/**
 * 取数类型枚举
 *
 */
public enum DerivationTypeEnum {
    // 映射表
    DERIVATION_MAPPING_TABLE("A"),
    //静态表
    DERIVATION_MAPPING_RELATIONSHIP("B"),
    // 自定义匹配方式
    DERIVATION_CUSTOM("C");

    private final String type;


    DerivationTypeEnum(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Because equalsIgnoreCase(null) is false, a null type matches nothing and raises the
     * KDBizException; "b" resolves to DERIVATION_MAPPING_RELATIONSHIP.
     */
    public static DerivationTypeEnum getDerivationTypeEnum(final String type) {

        for (DerivationTypeEnum derivationTypeEnum : DerivationTypeEnum.values()) {
            if (derivationTypeEnum.getType().equalsIgnoreCase(type)) {
                return derivationTypeEnum;
            }
        }
        throw new KDBizException("[FI-PA] DerivationTypeEnum type is undefined");
    }
}
