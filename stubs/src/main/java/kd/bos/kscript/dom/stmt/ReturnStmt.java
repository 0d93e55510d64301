/* Stand-in for the host class kd.bos.kscript.dom.stmt.ReturnStmt. */
package kd.bos.kscript.dom.stmt;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ReturnStmt extends CodeStmt {
    /** Null for a bare return. */
    public final CodeExpr expr;

    public ReturnStmt(CodeExpr expr) {
        this.expr = expr;
    }
}
