/* Stand-in for the host class kd.bos.kscript.dom.stmt.SwitchStmt. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class SwitchStmt extends CodeStmt {
    public final CodeExpr testExpr;
    public final List<CaseItem> caseItemList;
    /** Null when the switch has no default. */
    public final CaseItem defaultCaseItem;

    public SwitchStmt(CodeExpr testExpr, List<CaseItem> caseItemList, CaseItem defaultCaseItem) {
        this.testExpr = testExpr;
        this.caseItemList = caseItemList;
        this.defaultCaseItem = defaultCaseItem;
    }
}
