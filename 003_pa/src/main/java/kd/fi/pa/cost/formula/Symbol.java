package kd.fi.pa.cost.formula;

import java.io.Serializable;

/**
 * A token of a value formula: an operand, a bracket or an operator.
 */
public interface Symbol extends Serializable {

    /**
     * The one-based formula row the token was read from; operators belong to no row and give 0.
     */
    default int getRow() {
        // Zero marks a token with no row, since formula rows start at one.
        return 0;
    }
}
