/* Stand-in for the host class kd.bos.kscript.dom.stmt.IfStmt. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class IfStmt extends CodeStmt {
    public final CodeExpr testExpr;
    public final List<CodeStmt> trueStmtList;
    /** The "else if" branches, each an IfStmt with its own test and body; null when none. */
    public final List<CodeStmt> elseIfList;
    public final List<CodeStmt> elseStmtList;

    public IfStmt(CodeExpr testExpr, List<CodeStmt> trueStmtList, List<CodeStmt> elseIfList, List<CodeStmt> elseStmtList) {
        this.testExpr = testExpr;
        this.trueStmtList = trueStmtList;
        this.elseIfList = elseIfList;
        this.elseStmtList = elseStmtList;
    }
}
