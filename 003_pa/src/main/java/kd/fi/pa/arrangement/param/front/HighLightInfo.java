/*
 * Collects highlight state for the nodes and relations of a flow, keyed by node ID and by relation
 * ID. Every public add or set method goes through a private get-or-create lookup. The first call
 * for an ID creates its entry, and later calls for that ID update the same entry. A new entry
 * starts unhighlighted with an empty message list; messages only accumulate, while the highlight
 * flag holds the last value set.
 */
package kd.fi.pa.arrangement.param.front;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * 需高亮的信息
 *
 **/
public class HighLightInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    /**
     * 节点高亮信息
     */
    private List<NodeHighLightInfo> nodeHighLightInfos;
    /**
     * 关联关系高亮信息
     */
    private List<RelationHighLightInfo> relationHighLightInfos;

    public HighLightInfo() {
        this.nodeHighLightInfos = new ArrayList<>(2);
        // Both lists start empty rather than null, so the lookups can stream them at once. Their
        // setters replace them wholesale.
        this.relationHighLightInfos = new ArrayList<>(2);
    }

    /**
     * 添加节点高亮信息
     * 
     * @param nodeId 节点ID
     * @param message 信息
     */
    public void addNodeHighLightMessage(String nodeId, String message) {
        // Adding a message does not switch highlighting on. For example,
        // addNodeHighLightMessage("n1", "a") alone leaves n1 with messages [a] and highlight
        // false, until setNodeHighLight("n1", true) is called.
        NodeHighLightInfo nodeHighLightInfo = getNodeHighLightInfoById(nodeId);
        nodeHighLightInfo.getMessages().add(message);
    }

    /**
     * 设置节点是否高亮
     *
     * @param nodeId id
     * @param isHighLight isHighLight
     */
    public void setNodeHighLight(String nodeId, boolean isHighLight) {
        // Calling this with false for an unknown ID still creates an entry, so the node appears in
        // the list with no messages.
        NodeHighLightInfo nodeHighLightInfo = getNodeHighLightInfoById(nodeId);
        nodeHighLightInfo.setHighLight(isHighLight);
    }

    /**
     * 添加关联关系高亮信息
     * 
     * @param relationId 关联ID
     * @param message 信息
     */
    public void addRelationHighLightMessage(String relationId, String message) {
        // Messages for the same relation ID pile up in call order, and duplicate messages are
        // kept.
        RelationHighLightInfo relationHighLightInfo = getRelationHighLightInfoById(relationId);
        relationHighLightInfo.getMessages().add(message);
    }

    /**
     * 设置关联关系是否高亮
     *
     * @param relationId 关联ID
     * @param isHighLight 是否高亮
     */
    public void setRelationHighLight(String relationId, boolean isHighLight) {
        RelationHighLightInfo relationHighLightInfo = getRelationHighLightInfoById(relationId);
        relationHighLightInfo.setHighLight(isHighLight);
    }

    /**
     * Linear search where the first match wins. Entries are created only here, so each node ID
     * appears at most once unless the list is replaced through its setter. The filter calls equals
     * on the given ID, so a null ID gets through only while the list is empty and throws
     * NullPointerException once the list holds an entry.
     */
    private NodeHighLightInfo getNodeHighLightInfoById(String nodeId) {
        Optional<NodeHighLightInfo> first =
            nodeHighLightInfos.stream().filter(nodeInfo -> nodeId.equals(nodeInfo.getNodeId())).findFirst();
        NodeHighLightInfo nodeHighLightInfo;
        if (first.isPresent()) {
            nodeHighLightInfo = first.get();
        } else {
            nodeHighLightInfo = new NodeHighLightInfo();
            nodeHighLightInfo.setNodeId(nodeId);
            nodeHighLightInfo.setHighLight(false);
            nodeHighLightInfo.setMessages(new ArrayList<>(2));
            nodeHighLightInfos.add(nodeHighLightInfo);
        }
        return nodeHighLightInfo;
    }

    /**
     * Same get-or-create scheme as the node lookup, applied to relation entries and matched on
     * relation ID.
     */
    private RelationHighLightInfo getRelationHighLightInfoById(String relationId) {
        Optional<RelationHighLightInfo> first = relationHighLightInfos
            .stream().filter(nodeInfo -> relationId.equals(nodeInfo.getRelationId())).findFirst();
        RelationHighLightInfo relationHighLightInfo;
        if (first.isPresent()) {
            relationHighLightInfo = first.get();
        } else {
            relationHighLightInfo = new RelationHighLightInfo();
            relationHighLightInfo.setRelationId(relationId);
            relationHighLightInfo.setHighLight(false);
            relationHighLightInfo.setMessages(new ArrayList<>(2));
            relationHighLightInfos.add(relationHighLightInfo);
        }
        return relationHighLightInfo;
    }

    /**
     * Returns the live list, so changes a caller makes to it affect later lookups and additions.
     */
    public List<NodeHighLightInfo> getNodeHighLightInfos() {
        return nodeHighLightInfos;
    }

    public void setNodeHighLightInfos(List<NodeHighLightInfo> nodeHighLightInfos) {
        this.nodeHighLightInfos = nodeHighLightInfos;
    }

    public List<RelationHighLightInfo> getRelationHighLightInfos() {
        return relationHighLightInfos;
    }

    public void setRelationHighLightInfos(List<RelationHighLightInfo> relationHighLightInfos) {
        this.relationHighLightInfos = relationHighLightInfos;
    }

    /**
     * One node's entry. When the outer class creates it, the flag is false and the message list is
     * empty and modifiable.
     */
    public static class NodeHighLightInfo {
        /**
         * 节点ID
         */
        private String nodeId;
        /**
         * 是否为高亮显示
         */
        private boolean isHighLight;
        /**
         * 更新信息
         */
        private List<String> messages;

        public String getNodeId() {
            return nodeId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public boolean isHighLight() {
            return isHighLight;
        }

        public void setHighLight(boolean highLight) {
            isHighLight = highLight;
        }

        public List<String> getMessages() {
            return messages;
        }

        public void setMessages(List<String> messages) {
            this.messages = messages;
        }
    }

    /**
     * Relation counterpart of NodeHighLightInfo, given the same defaults when the outer class
     * creates it.
     */
    public static class RelationHighLightInfo {
        /**
         * 关联ID
         */
        private String relationId;
        /**
         * 是否为高亮显示
         */
        private boolean isHighLight;
        /**
         * 更新信息
         */
        private List<String> messages;

        public String getRelationId() {
            return relationId;
        }

        public void setRelationId(String relationId) {
            this.relationId = relationId;
        }

        public boolean isHighLight() {
            return isHighLight;
        }

        public void setHighLight(boolean highLight) {
            isHighLight = highLight;
        }

        public List<String> getMessages() {
            return messages;
        }

        public void setMessages(List<String> messages) {
            this.messages = messages;
        }
    }

}
