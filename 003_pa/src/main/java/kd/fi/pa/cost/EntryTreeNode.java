package kd.fi.pa.cost;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * A row of a tree entry (such as the schema's "treeentryentity") linked to its parent and children
 * through the entry's "id" and "pid". The root holds no row: its id is 0, the pid of top-level rows.
 */
public class EntryTreeNode {

    private final DynamicObject data;

    private EntryTreeNode parent;

    private final List<EntryTreeNode> children = new ArrayList<>();

    // 行号（在分录中的位置），根节点为 -1
    private int index = -1;

    /**
     * This builds the root, which holds no row, so its id and pid are 0 and its index stays -1.
     */
    public EntryTreeNode() {
        this.data = null;
    }

    public EntryTreeNode(DynamicObject data) {
        this.data = data;
    }

    public Long getId() {
        // The root answers 0, the pid of top-level rows, which is how they hang under it.
        return data == null ? 0L : data.getLong("id");
    }

    public Long getPid() {
        return data == null ? 0L : data.getLong("pid");
    }

    public DynamicObject getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public EntryTreeNode getParent() {
        return parent;
    }

    public List<EntryTreeNode> getChildren() {
        return children;
    }

    public void appendChildren(EntryTreeNode child) {
        // Setting the parent here keeps both links in step. A node appended twice is listed twice.
        child.parent = this;
        children.add(child);
    }

    public boolean isRoot() {
        return data == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * Whether the row already holds an attribute, an evaluation formula or a fixed value, which
     * turning it into a parent row would clear.
     */
    public boolean filled() {
        if (data == null) {
            return false;
        }
        // A fixed value of zero does not count as filled.
        return StringUtils.isNotEmpty(data.getString("attribute"))
                || StringUtils.isNotEmpty(data.getString("evaluation_tag"))
                || data.getBigDecimal("fixedvalue") != null && data.getBigDecimal("fixedvalue").signum() != 0;
    }

    /**
     * The node of entry row rowIndex within this subtree, or null.
     */
    public EntryTreeNode getNode(int rowIndex) {
        // The search runs depth-first, so the first node found wins if two share an index.
        for (EntryTreeNode node : getNodes(true)) {
            if (node.index == rowIndex) {
                return node;
            }
        }
        return null;
    }

    /**
     * This subtree in depth-first order, parents before children; containSelf adds this node first.
     */
    public List<EntryTreeNode> getNodes(boolean containSelf) {
        List<EntryTreeNode> nodes = new ArrayList<>();
        if (containSelf) {
            nodes.add(this);
        }
        for (EntryTreeNode child : children) {
            // Each child adds itself before its own children, which gives the
            // parents-before-children order.
            nodes.addAll(child.getNodes(true));
        }
        return nodes;
    }
}
