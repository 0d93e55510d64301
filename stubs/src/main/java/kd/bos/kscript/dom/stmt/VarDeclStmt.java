/* Stand-in for the host class kd.bos.kscript.dom.stmt.VarDeclStmt. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

public class VarDeclStmt extends CodeStmt {
    public final List<VarDeclItem> varDeclList;

    public VarDeclStmt(List<VarDeclItem> varDeclList) {
        this.varDeclList = varDeclList;
    }
}
