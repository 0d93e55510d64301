/*
 * Collects the nodes and edges of a trace graph and turns them into JSON. Callers add nodes and
 * edges in any order and then call toData, which places both lists under the keys nodes and edges.
 */
package kd.fi.pa.review.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 追溯图数据模型
 */
public class TraceModel {

    private final List<AbstractNode> nodes = new ArrayList<>();

    private final List<NodeEdge> edges = new ArrayList<>();

    public TraceModel() {
    }

    public void addNode( AbstractNode node){
        this.nodes.add(node);
    }

    public void addEdge( NodeEdge nodeEdge){
        this.edges.add(nodeEdge);
    }

    /**
     * Returns the live list, so any change a caller makes to it appears in the next toData output.
     */
    public List<AbstractNode> getNodes() {
        return nodes;
    }

    public List<NodeEdge> getEdges() {
        return edges;
    }

    public String toData() {

        Map<String, Object> jsonDataMap = new HashMap<>(4);
        jsonDataMap.put("nodes", nodes);
        jsonDataMap.put("edges", edges);
        return SerializationUtils.toJsonString(jsonDataMap);
    }
}
