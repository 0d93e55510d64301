/* Stand-in for the host class kd.bos.mvc.bill.BillView: the view of a bill or basedata form (its bill status). */
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.base.BaseView;

public class BillView extends BaseView implements IBillView {

    private BillOperationStatus billStatus;

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
        setStatus(status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                : status == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
    }

    @Override
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        if (showParameter instanceof BillShowParameter) {
            return ((BillShowParameter) showParameter).getBillStatus();
        }
        OperationStatus s = showParameter.getStatus();
        return s == OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW : s == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.VIEW;
    }
}
