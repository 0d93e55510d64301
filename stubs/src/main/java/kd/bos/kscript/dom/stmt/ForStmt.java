/* Stand-in for the host class kd.bos.kscript.dom.stmt.ForStmt. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ForStmt extends CodeStmt {
    /** Each part may be null when left empty: for (;;). */
    public final CodeStmt initStmt;
    public final CodeExpr testExpr;
    public final CodeStmt incrementStmt;
    public final List<CodeStmt> stmtList;

    public ForStmt(CodeStmt initStmt, CodeExpr testExpr, CodeStmt incrementStmt, List<CodeStmt> stmtList) {
        this.initStmt = initStmt;
        this.testExpr = testExpr;
        this.incrementStmt = incrementStmt;
        this.stmtList = stmtList;
    }
}
