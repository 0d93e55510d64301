/* Stand-in for the host class kd.bos.kscript.dom.stmt.BlockStmt. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

public class BlockStmt extends CodeStmt {
    public final List<CodeStmt> stmtList;

    public BlockStmt(List<CodeStmt> stmtList) {
        this.stmtList = stmtList;
    }
}
