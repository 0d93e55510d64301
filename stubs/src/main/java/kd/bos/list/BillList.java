/* Stand-in for the host class kd.bos.list.BillList: the grid of a list. */
package kd.bos.list;

public class BillList extends kd.bos.form.control.Control {
}
