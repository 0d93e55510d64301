/* Stand-in for the host interface kd.bos.entity.report.IReportTreeModel: the nodes a report tree shows. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public interface IReportTreeModel {

    /** The model of the tree's nodes (this model). */
    IReportTreeModel getTreeModel();

    /** Every node loaded, roots first. */
    List<TreeNode> getNodes();
}
