/* Stand-in for the host class kd.bos.bill.AbstractBillPlugIn: the base of bill and basedata form plug-ins. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
