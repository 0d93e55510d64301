/* Stand-in for the host class kd.bos.entity.BillEntityType. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    /** The bill number field: bills of the stand-in keep it in "billno". */
    public String getBillNo() {
        return "billno";
    }
}
