/*
 * A constant operand: calc returns the stored figure whatever the query param, and toString prints
 * it without exponent notation, so 1E+3 shows as 1000.
 */
package kd.fi.pa.cost.formula;

import java.math.BigDecimal;

import kd.fi.pa.cost.data.CvprofitQueryParam;

/**
 * 数值因子: a constant typed into a formula row.
 */
public class FigureFactor extends SingleSymbol implements Factor {

    private static final long serialVersionUID = 1L;

    private final BigDecimal figure;

    public FigureFactor(int row, BigDecimal figure) {
        super(row);
        this.figure = figure;
    }

    @Override
    public BigDecimal calc(CvprofitQueryParam param) {
        return figure;
    }

    @Override
    public String toString() {
        return figure.toPlainString();
    }
}
