/* Stand-in for the host class kd.bos.report.ReportTree: the tree of a report (nodes from its tree data plug-in); client calls are recorded. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.IReportTreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;

public class ReportTree extends Control implements IReportTreeModel {

    private final List<TreeNode> nodes = new ArrayList<>();

    public IReportTreeModel getReportModel() {
        return this;
    }

    @Override
    public IReportTreeModel getTreeModel() {
        return this;
    }

    @Override
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<TreeNode> list) {
        nodes.clear();
        nodes.addAll(list);
    }

    public void expand(String nodeId) {
        clientState.put("expand", nodeId);
    }

    public void showNode(String nodeId) {
        clientState.put("showNode", nodeId);
    }

    public void focusNode(TreeNode node) {
        clientState.put("focusNode", node.getId());
    }

    public void treeNodeClick(String parentId, String nodeId) {
        clientState.put("treeNodeClick", nodeId);
    }

    /** Replaces the node of the same id. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(node.getId())) {
                nodes.set(i, node);
                return;
            }
        }
        nodes.add(node);
    }
}
