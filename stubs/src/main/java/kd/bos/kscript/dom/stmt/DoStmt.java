/* Stand-in for the host class kd.bos.kscript.dom.stmt.DoStmt. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class DoStmt extends CodeStmt {
    public final List<CodeStmt> stmtList;
    public final CodeExpr testExpr;

    public DoStmt(List<CodeStmt> stmtList, CodeExpr testExpr) {
        this.stmtList = stmtList;
        this.testExpr = testExpr;
    }
}
