/* Stand-in for the host class kd.bos.kscript.dom.expr.BinaryOpExpr. */
package kd.bos.kscript.dom.expr;

public class BinaryOpExpr extends CodeExpr {
    public final CodeExpr left;
    /** The operator text: a comparison, \&\& or ||. */
    public final String op;
    public final CodeExpr right;

    public BinaryOpExpr(CodeExpr left, String op, CodeExpr right) {
        this.left = left;
        this.op = op;
        this.right = right;
    }
}
