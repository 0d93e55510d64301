package kd.fi.pa.review.model;

/**
 * A directed edge of the trace graph, from the source node id to the target node id.
 */
public class NodeEdge {

    private String source;

    private String target;

    public NodeEdge() {
    }

    /**
     * Both ends are AbstractNode ids; an edge to an id that no node has points nowhere.
     */
    public NodeEdge(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
