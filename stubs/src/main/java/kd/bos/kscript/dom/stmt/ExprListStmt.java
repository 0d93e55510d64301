/* Stand-in for the host class kd.bos.kscript.dom.stmt.ExprListStmt. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ExprListStmt extends CodeStmt {
    /** Comma-separated expressions, e.g. the increment part of a for. */
    public final List<CodeExpr> exprList;

    public ExprListStmt(List<CodeExpr> exprList) {
        this.exprList = exprList;
    }
}
