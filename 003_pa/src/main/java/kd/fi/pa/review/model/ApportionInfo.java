package kd.fi.pa.review.model;

/**
 * The apportion line of a node: the dimension and value that tell the row apart (receiving
 * dimension, target dimension or period), and its share of the step total, e.g. "25%", or "".
 */
public class ApportionInfo {

    private String dimension;

    private String percentage;

    public ApportionInfo() {
    }

    /**
     * Both values are kept as the given strings; no formatting or rounding is done here.
     */
    public ApportionInfo(String dimension, String percentage) {
        this.dimension = dimension;
        this.percentage = percentage;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    /**
     * Display text such as "25%", not a number; "" when the row has no share.
     */
    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
