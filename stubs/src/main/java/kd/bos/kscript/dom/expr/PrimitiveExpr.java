/* Stand-in for the host class kd.bos.kscript.dom.expr.PrimitiveExpr. */
package kd.bos.kscript.dom.expr;

public class PrimitiveExpr extends CodeExpr {
    /** A literal: String, Integer, Long, BigDecimal, Boolean or null. */
    public final Object value;

    public PrimitiveExpr(Object value) {
        this.value = value;
    }
}
