package kd.fi.pa.review.dto;

/**
 * 调整单追溯信息: the adjust bill behind an adjust step, as the trace panel shows it.
 * Fields stay at Java defaults when the log has no bill.
 */
public class AdjustBillReviewDTO {

    // 单据id
    private long billId;
    // 单据编号
    private String billNo;
    // 调整原因
    private String adjustReason;
    // 调整单类型名称
    private String adjustTypeDesc;

    /**
     * A primitive long, so it reads 0 and not null when the log has no bill; the strings read
     * null.
     */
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

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public String getAdjustTypeDesc() {
        return adjustTypeDesc;
    }

    public void setAdjustTypeDesc(String adjustTypeDesc) {
        this.adjustTypeDesc = adjustTypeDesc;
    }
}
