/*
 * Decodes how the send account's rate factor is taken: a fixed ratio (A) or an indicator value
 * (B).
 */
package kd.fi.pa.common.enums;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 发送科目接入因子
 */
public enum SendRateTypeEnum {
    // 固定比例
    FIXED("A"),
    // 指标取值
    FASINDEX("B");

    private final String type;


    SendRateTypeEnum(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Null or empty codes return FIXED instead of throwing; other codes match ignoring case, and
     * unknown ones such as "C" raise a KDBizException.
     */
    public static SendRateTypeEnum getSendRateTypeEnum(final String type) {
        if (StringUtils.isEmpty(type)) {
            return FIXED;
        }
        for (SendRateTypeEnum sendRateTypeEnum : SendRateTypeEnum.values()) {
            if (sendRateTypeEnum.getType().equalsIgnoreCase(type)) {
                return sendRateTypeEnum;
            }
        }
        throw new KDBizException("[FI-PA] DerivationTypeEnum type is undefined");
    }
}
