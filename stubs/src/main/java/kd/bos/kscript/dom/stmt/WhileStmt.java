/* Stand-in for the host class kd.bos.kscript.dom.stmt.WhileStmt. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class WhileStmt extends CodeStmt {
    public final CodeExpr testExpr;
    public final List<CodeStmt> stmtList;

    public WhileStmt(CodeExpr testExpr, List<CodeStmt> stmtList) {
        this.testExpr = testExpr;
        this.stmtList = stmtList;
    }
}
