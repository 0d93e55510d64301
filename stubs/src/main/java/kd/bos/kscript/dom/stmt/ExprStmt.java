/* Stand-in for the host class kd.bos.kscript.dom.stmt.ExprStmt. */
package kd.bos.kscript.dom.stmt;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ExprStmt extends CodeStmt {
    public final CodeExpr expr;

    public ExprStmt(CodeExpr expr) {
        this.expr = expr;
    }
}
