/*
 * A closing bracket token that prints as ")" and keeps the formula row it came from.
 */
package kd.fi.pa.cost.formula;

/**
 * 右括号
 */
public class RightBracket extends SingleSymbol {

    private static final long serialVersionUID = 1L;

    public RightBracket(int row) {
        super(row);
    }

    @Override
    public String toString() {
        return ")";
    }
}
