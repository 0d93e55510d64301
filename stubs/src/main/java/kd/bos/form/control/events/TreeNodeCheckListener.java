/* Stand-in for the host interface kd.bos.form.control.events.TreeNodeCheckListener: hears tree node checks. */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent e);
}
