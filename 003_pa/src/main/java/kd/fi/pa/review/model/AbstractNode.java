package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * A node of the trace graph. The id is unique within the graph, edges refer to it, and type is the
 * code of {@link DataReviewNodeTypeEnum} that tells the control how to draw and click the node.
 */
public abstract class AbstractNode {

    private String id;

    private String type;

    /**
     * The type comes only from the subclass's enum value, so each node kind draws the way its
     * class says.
     */
    protected AbstractNode(DataReviewNodeTypeEnum nodeType) {
        this.type = nodeType.getCode();
    }

    public String getId() {
        return id;
    }

    /**
     * Null until set. Set it before any NodeEdge refers to it, and keep it unique in the graph.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
