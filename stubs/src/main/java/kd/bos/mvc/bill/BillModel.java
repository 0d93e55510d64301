/* Stand-in for the host class kd.bos.mvc.bill.BillModel: the data model of a bill or basedata form. */
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {

    public BillModel(MainEntityType type) {
        super(type);
    }
}
