/*
 * Maps the stored codes A to E to the five allocation methods: factor, account, fixed, average and
 * single indicator. Lookup ignores case.
 */
package kd.fi.pa.common.enums;

import kd.bos.exception.KDBizException;

/**
 * 分摊类型
 *
 */
public enum ShareTypeEnum {
    // 分摊系数
    SHARE_FACTOR("A"),
    // 分摊科目
    SHARE_SUBJECT("B"),
    // 固定分摊
    SHARE_FIXED("C"),
    // 平均分摊
    SHARE_AVG("D"),
    //单指标分摊
    SHARE_INDEX("E");

    private final String type;

    ShareTypeEnum(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * A null or unknown type, for example "F", raises a KDBizException; there is no default
     * method.
     */
    public static ShareTypeEnum getShareTypeEnum(final String type) {
        for (ShareTypeEnum shareTypeEnum : ShareTypeEnum.values()) {
            if (shareTypeEnum.getType().equalsIgnoreCase(type)) {
                return shareTypeEnum;
            }
        }
        throw new KDBizException("[FI-PA] ShareTypeEnum type is undefined");
    }
}
