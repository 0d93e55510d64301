/* Stand-in for the host enum kd.bos.bill.BillOperationStatus: the status a bill form is shown in. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
