/* Stand-in for the host class kd.bos.base.AbstractBasePlugIn: the base of basedata form plug-ins. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
