/*
 * Base for every node of a task flow graph. Each node keeps its ID, type code, name and
 * description, plus lists of previous and next nodes; subclasses fix the type in their
 * constructors. The lookup and collect methods walk forward only, through nextNodes, and never
 * consult previousNodes. Both lists are null until their setters are called, and a null next list
 * marks a node with no successors.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.ArrayList;
import java.util.List;

import kd.fi.pa.arrangement.model.ITaskNode;

/**
 * 任务节点
 *
 */
public abstract class TaskNode implements ITaskNode {
    /**
     * 节点标识
     */
    private String nodeId;
    /**
     * 节点类型
     */
    private String nodeType;
    /**
     * 节点名称
     */
    private String nodeName;
    /**
     * 节点描述
     */
    private String description;
    /**
     * 上一个节点
     */
    private List<TaskNode> previousNodes;
    /**
     * 下一个节点
     */
    private List<TaskNode> nextNodes;

    public TaskNode(String nodeId, String nodeType, String nodeName) {
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.nodeName = nodeName;
    }

    @Override
    public List<TaskNode> getPreviousNodes() {
        // Returns the stored list itself, not a copy, and returns null if no list was ever set.
        return previousNodes;
    }

    @Override
    public List<TaskNode> getNextNodes() {
        return nextNodes;
    }

    @Override
    public TaskNode getNodeOfNext(String nodeId) {
        // The comparison runs on this node's own ID, so every node reached by the search must have
        // a non-null nodeId.
        if (this.nodeId.equals(nodeId)) {
            return this;
        }
        if (nextNodes == null) {
            return null;
        }
        // Depth-first search. The first branch that contains the ID wins, and its match is
        // returned before later branches are searched. A null result means no node at or after
        // this one has that ID.
        for (TaskNode node : nextNodes) {
            TaskNode nodeOfNext = node.getNodeOfNext(nodeId);
            if (nodeOfNext != null) {
                return nodeOfNext;
            }
        }
        return null;
    }

    @Override
    public List<TaskNode> getAllNodesOfNext() {
        // Pre-order walk: this node first, then each successor's subtree in list order. A node
        // reached by two paths is added once per path. For example, start→A, start→B, A→end, B→end
        // yields [start, A, end, B, end].
        List<TaskNode> nodes = new ArrayList<>(8);
        nodes.add(this);
        if (nextNodes != null) {
            for (TaskNode nextNode : nextNodes) {
                nodes.addAll(nextNode.getAllNodesOfNext());
            }
        }
        return nodes;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPreviousNodes(List<TaskNode> previousNodes) {
        this.previousNodes = previousNodes;
    }

    public void setNextNodes(List<TaskNode> nextNodes) {
        this.nextNodes = nextNodes;
    }
}
