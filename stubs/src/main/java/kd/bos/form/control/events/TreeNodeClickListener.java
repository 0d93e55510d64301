/* Stand-in for the host interface kd.bos.form.control.events.TreeNodeClickListener: hears tree node clicks. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent e);
}
