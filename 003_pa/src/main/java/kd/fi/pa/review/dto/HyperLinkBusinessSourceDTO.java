/*
 * Identifies a business source that a hyperlink opens, by the bill entity code, the bill id and an
 * optional step index.
 */
package kd.fi.pa.review.dto;

public class HyperLinkBusinessSourceDTO {

    //单据实体编码
    private String entityNumber;

    //单据id
    private Long billId;

    //步骤序号，默认-1
    private int stepIndex = -1;

    /**
     * The two-argument form leaves stepIndex at -1, the default that marks no step being given.
     */
    public HyperLinkBusinessSourceDTO(String entityNumber, Long billId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
    }

    public HyperLinkBusinessSourceDTO(String entityNumber, Long billId, int stepIndex) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.stepIndex = stepIndex;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * billId is a boxed Long, so it is null whenever null was passed to the constructor or the
     * setter.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }
}
