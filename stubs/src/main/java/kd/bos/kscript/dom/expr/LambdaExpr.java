/* Stand-in for the host class kd.bos.kscript.dom.expr.LambdaExpr. */
package kd.bos.kscript.dom.expr;

import java.util.List;

public class LambdaExpr extends CodeExpr {
    /** IdentifierExpr parameters. */
    public final List<CodeExpr> paramList;
    public final CodeExpr expr;

    public LambdaExpr(List<CodeExpr> paramList, CodeExpr expr) {
        this.paramList = paramList;
        this.expr = expr;
    }
}
