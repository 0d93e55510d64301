/* Stand-in for the host enum kd.bos.bill.OperationStatus: whether a form is opened to add, edit or view. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
