/*
 * An opening bracket token that prints as "(" and keeps the formula row it came from.
 */
package kd.fi.pa.cost.formula;

/**
 * 左括号
 */
public class LeftBracket extends SingleSymbol {

    private static final long serialVersionUID = 1L;

    public LeftBracket(int row) {
        super(row);
    }

    @Override
    public String toString() {
        return "(";
    }
}
