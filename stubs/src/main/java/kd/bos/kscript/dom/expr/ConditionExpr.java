/* Stand-in for the host class kd.bos.kscript.dom.expr.ConditionExpr. */
package kd.bos.kscript.dom.expr;

public class ConditionExpr extends CodeExpr {
    public final CodeExpr testExpr;
    public final CodeExpr trueExpr;
    public final CodeExpr falseExpr;

    public ConditionExpr(CodeExpr testExpr, CodeExpr trueExpr, CodeExpr falseExpr) {
        this.testExpr = testExpr;
        this.trueExpr = trueExpr;
        this.falseExpr = falseExpr;
    }
}
