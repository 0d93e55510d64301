/*
 * Overrides neither way of building, so both createModel calls throw
 * UnsupportedOperationException.
 */
package kd.fi.pa.engine.model;

/**
 * 摊销规则：一条摊销期间记录（pa_amortizeperiod）
 */
public class AmortizeRule extends AbstractRule {

    private static final long serialVersionUID = -6032318425390361757L;
}
