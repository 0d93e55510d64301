package kd.fi.pa.review.model;

import java.util.List;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * A folded node standing for several detail rows of one step; clicking it lets the user pick the
 * rows to show one by one.
 */
public class MoreNode extends AbstractNode {

    // 显示文本，如“5个分摊”
    private String label;
    // 折叠的明细id
    private List<Long> dataIds;
    // 折叠明细占总额的百分比
    private String percentage;

    /**
     * The type is fixed to MORE_NODE, which makes the control offer the folded rows for picking.
     */
    public MoreNode() {
        super(DataReviewNodeTypeEnum.MORE_NODE);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Long> getDataIds() {
        return dataIds;
    }

    /**
     * The list is kept as given, so later changes to it show in the node.
     */
    public void setDataIds(List<Long> dataIds) {
        this.dataIds = dataIds;
    }

    public String getPercentage() {
        return percentage;
    }

    /**
     * Display text like ApportionInfo's percentage, e.g. "25%".
     */
    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
