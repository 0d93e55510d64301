/* Stand-in for the host interface kd.bos.bill.IBillView: the view of a bill or basedata form. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);

    BillOperationStatus getBillStatus();
}
