/* Stand-in for the host class kd.bos.kscript.dom.stmt.CaseItem. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class CaseItem {
    /** The case label; null for the default item. */
    public final CodeExpr valueExpr;
    public final List<CodeStmt> stmtList;

    public CaseItem(CodeExpr valueExpr, List<CodeStmt> stmtList) {
        this.valueExpr = valueExpr;
        this.stmtList = stmtList;
    }
}
