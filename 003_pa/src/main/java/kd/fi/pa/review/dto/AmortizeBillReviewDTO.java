/*
 * Holds what a business check reports about one amortization bill with a problem: the bill id and
 * number, the amortization type code and its display name, a text form of the start period and the
 * number of periods. It is a plain mutable bean, so each field is read back exactly as its setter
 * stored it.
 */
package kd.fi.pa.review.dto;

/**
 * 摊销存在异常时，业务检查对象
 *
 */
public class AmortizeBillReviewDTO {

    //单据id
    private long billId;
    //单据单号
    private String billNo;
    //摊销类型
    private String amortizeType;
    //摊销类型名称
    private String amortizeTypeDesc;

    //开始期间描述
    private String startPeriodDesc;

    //期数
    private int amortizePeriodCount;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getAmortizeType() {
        return amortizeType;
    }

    public void setAmortizeType(String amortizeType) {
        this.amortizeType = amortizeType;
    }

    public String getAmortizeTypeDesc() {
        return amortizeTypeDesc;
    }

    public void setAmortizeTypeDesc(String amortizeTypeDesc) {
        this.amortizeTypeDesc = amortizeTypeDesc;
    }

    public String getStartPeriodDesc() {
        return startPeriodDesc;
    }

    public void setStartPeriodDesc(String startPeriodDesc) {
        this.startPeriodDesc = startPeriodDesc;
    }

    /**
     * Returns 0 until set, because an int field defaults to zero, so an unset count cannot be told
     * apart from a bill with zero periods.
     */
    public int getAmortizePeriodCount() {
        return amortizePeriodCount;
    }

    public void setAmortizePeriodCount(int amortizePeriodCount) {
        this.amortizePeriodCount = amortizePeriodCount;
    }
}
