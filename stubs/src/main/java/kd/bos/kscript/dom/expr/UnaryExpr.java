/* Stand-in for the host class kd.bos.kscript.dom.expr.UnaryExpr. */
package kd.bos.kscript.dom.expr;

public class UnaryExpr extends CodeExpr {
    /** !, -, +, ++ or --; postfix tells x++ from ++x. */
    public final String op;
    public final CodeExpr expr;
    public final boolean postfix;

    public UnaryExpr(String op, CodeExpr expr, boolean postfix) {
        this.op = op;
        this.expr = expr;
        this.postfix = postfix;
    }
}
