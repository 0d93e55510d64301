/* Stand-in for the host class kd.bos.kscript.dom.expr.UnaryExpr. */
package kd.bos.kscript.dom.expr;

public class UnaryExpr extends CodeExpr {
    /** !, - or +. */
    public final String op;
    public final CodeExpr expr;

    public UnaryExpr(String op, CodeExpr expr) {
        this.op = op;
        this.expr = expr;
    }
}
