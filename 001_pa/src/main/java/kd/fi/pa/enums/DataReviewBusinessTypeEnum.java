/*
 * Labels the business origin of reviewed data: plain summary or detail, or the summary, detail and
 * offsetting detail produced by sharing, derivation, adjustment, amortization or custom
 * generation. The predicates classify a constant only by the prefix or suffix of its code string,
 * so a new constant joins these groups solely through how its code is spelled.
 */
package kd.fi.pa.enums;

import kd.bos.exception.KDBizException;

/**
 * 数据的来源业务类型
 */
public enum DataReviewBusinessTypeEnum {

    SUMMARY("summary"),
    DETAIL("detail"),

    SHARE_SUMMARY("share_summary"),
    SHARE_DETAIL("share_detail"),

    SHARE_OFF_DETAIL("share_off_detail"),

    DERIVATION_SUMMARY("derivation_summary"),
    DERIVATION_DETAIL("derivation_detail"),

    DERIVATION_OFF_DETAIL("derivation_off_detail"),


    ADJUST_SUMMARY("adjust_summary"),
    ADJUST_DETAIL("adjust_detail"),

    ADJUST_OFF_DETAIL("adjust_off_detail"),

    /**
     * 摊销汇总
     */
    AMORTIZE_SUMMARY("amortize_summary"),
    /**
     * 摊销明细
     */
    AMORTIZE_DETAIL("amortize_detail"),
    /**
     * 摊销对冲明细
     */
    AMORTIZE_OFF_DETAIL("amortize_off_detail"),

    // 定制汇总
    GENERATE_SUMMARY("generate_summary"),
    // 定制明细
    GENERATE_DETAIL("generate_detail");


    private final String code;

    DataReviewBusinessTypeEnum(String code) {

        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact, case-sensitive match on the code; unknown or null codes throw KDBizException.
     */
    public static DataReviewBusinessTypeEnum getEnumByCode(String code) {
        for (DataReviewBusinessTypeEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit DataReviewBusinessTypeEnum by " + code);
    }


    /**
     * True for every summary except plain SUMMARY, e.g. SHARE_SUMMARY and AMORTIZE_SUMMARY.
     */
    public boolean isBusinessSummary() {
        return isSummary() && this != SUMMARY;
    }

    public boolean isBusinessDetail() {
        return isDetail() && this != DETAIL;
    }

    /**
     * This is a suffix test, so off-detail codes count as detail too: SHARE_OFF_DETAIL is both
     * isDetail and isOffDetail.
     */
    public boolean isDetail() {
        return code.endsWith("detail");
    }

    public boolean isSummary() {
        return code.endsWith("summary");
    }

    public boolean isOffDetail() {
        return code.endsWith("off_detail");
    }

    /**
     * SHARE_SUMMARY, SHARE_DETAIL and SHARE_OFF_DETAIL all match; plain SUMMARY and DETAIL match
     * none of the prefix tests.
     */
    public boolean isShare() {
        return code.startsWith("share");
    }

    public boolean isDerivation() {
        return code.startsWith("derivation");
    }

    public boolean isGenerate() {
        return code.startsWith("generate");
    }

    public boolean isAdjust() {
        return code.startsWith("adjust");
    }

    /**
     * 摊销
     */
    public boolean isAmortize() {
        return code.startsWith("amortize");
    }
}
