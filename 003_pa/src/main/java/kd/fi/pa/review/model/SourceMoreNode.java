package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * The "+" node left of a summary whose rows have earlier steps; clicking it traces further left.
 */
public class SourceMoreNode extends AbstractNode {

    private String label;

    public SourceMoreNode() {
        // The type is fixed to SOURCE_NODE, so clicking it traces to earlier steps. The label is
        // null until set.
        super(DataReviewNodeTypeEnum.SOURCE_NODE);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
