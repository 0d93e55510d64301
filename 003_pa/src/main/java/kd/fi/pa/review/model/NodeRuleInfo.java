package kd.fi.pa.review.model;

/**
 * One line of rule text shown on a business summary node.
 */
public class NodeRuleInfo {

    private String text;

    public NodeRuleInfo() {
    }

    /**
     * One instance per line; the text is shown as given.
     */
    public NodeRuleInfo(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
