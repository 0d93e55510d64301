/* Stand-in for the host class kd.bos.kscript.dom.expr.ObjectCreateExpr. */
package kd.bos.kscript.dom.expr;

import java.util.List;

public class ObjectCreateExpr extends CodeExpr {
    /** The class name as written. */
    public final String typeName;
    public final List<CodeExpr> paramList;
    /** Items of an initializer "{a, b}"; null when absent. */
    public final List<CodeExpr> initExprList;

    public ObjectCreateExpr(String typeName, List<CodeExpr> paramList, List<CodeExpr> initExprList) {
        this.typeName = typeName;
        this.paramList = paramList;
        this.initExprList = initExprList;
    }
}
