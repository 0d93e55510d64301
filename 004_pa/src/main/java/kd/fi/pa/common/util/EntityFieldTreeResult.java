package kd.fi.pa.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * Flat field nodes of an entity (parents before children, linked by parent id) and the ids of the
 * nodes that are not fields (the entity and its entries), which an expression must not take.
 */
public class EntityFieldTreeResult {

    /**
     * Kept in insertion order, which puts parents before their children.
     */
    private final List<TreeNode> nodes = new ArrayList<>();

    /**
     * A LinkedHashSet keeps the order in which ids were added and holds each id once.
     */
    private final Set<String> nonFields = new LinkedHashSet<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public Set<String> getNonFields() {
        return nonFields;
    }
}
