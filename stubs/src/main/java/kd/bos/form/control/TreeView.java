/* Stand-in for the host class kd.bos.form.control.TreeView: a tree of nodes with checked nodes; clicks and checks go to its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    /** What the user has checked and focused. */
    public static class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>();
        private String focusNodeId;

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        state.checkedNodeIds.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void expand(String nodeId) {
        clientState.put("expand", nodeId);
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node.getId();
    }

    /** Checks a node (as the program does, without the event). */
    public void checkNode(TreeNode node) {
        if (!state.checkedNodeIds.contains(node.getId())) {
            state.checkedNodeIds.add(node.getId());
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user checks or unchecks a node. */
    public void check(String nodeId, boolean checked) {
        if (checked && !state.checkedNodeIds.contains(nodeId)) {
            state.checkedNodeIds.add(nodeId);
        } else if (!checked) {
            state.checkedNodeIds.remove(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this);
        e.setNodeId(nodeId);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(e);
        }
    }

    /** The user clicks a node. */
    public void click(String parentId, String nodeId) {
        state.focusNodeId = nodeId;
        TreeNodeEvent e = new TreeNodeEvent(this);
        e.setNodeId(nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }
}
