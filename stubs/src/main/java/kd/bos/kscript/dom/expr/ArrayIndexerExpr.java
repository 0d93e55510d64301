/* Stand-in for the host class kd.bos.kscript.dom.expr.ArrayIndexerExpr. */
package kd.bos.kscript.dom.expr;

public class ArrayIndexerExpr extends CodeExpr {
    public final CodeExpr targetObjExpr;
    public final CodeExpr indexExpr;

    public ArrayIndexerExpr(CodeExpr targetObjExpr, CodeExpr indexExpr) {
        this.targetObjExpr = targetObjExpr;
        this.indexExpr = indexExpr;
    }
}
