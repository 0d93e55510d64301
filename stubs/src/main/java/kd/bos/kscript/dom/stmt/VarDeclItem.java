/* Stand-in for the host class kd.bos.kscript.dom.stmt.VarDeclItem. */
package kd.bos.kscript.dom.stmt;

import kd.bos.kscript.dom.expr.CodeExpr;

public class VarDeclItem {
    public final String name;
    /** Null for a declaration without a value. */
    public final CodeExpr initExpr;

    public VarDeclItem(String name, CodeExpr initExpr) {
        this.name = name;
        this.initExpr = initExpr;
    }
}
