package kd.fi.pa.cost.formula;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.fi.pa.cost.data.CvprofitQueryParam;

/**
 * Something a formula can compute for the board's query conditions: a figure, a model lookup or a
 * whole sub-formula.
 */
public interface Factor extends Serializable {

    /**
     * Computes the value for the given conditions. Constant factors ignore them.
     */
    BigDecimal calc(CvprofitQueryParam param);
}
