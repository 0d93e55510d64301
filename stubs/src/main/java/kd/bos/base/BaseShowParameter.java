/* Stand-in for the host class kd.bos.base.BaseShowParameter: opens a basedata form, new or by primary key. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
