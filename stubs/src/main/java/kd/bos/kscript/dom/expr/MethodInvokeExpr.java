/* Stand-in for the host class kd.bos.kscript.dom.expr.MethodInvokeExpr. */
package kd.bos.kscript.dom.expr;

import java.util.List;

public class MethodInvokeExpr extends CodeExpr {
    /** Null for a plain function call such as arrayIn(a, b). */
    public final CodeExpr owner;
    public final String methodName;
    public final List<CodeExpr> paramList;

    public MethodInvokeExpr(CodeExpr owner, String methodName, List<CodeExpr> paramList) {
        this.owner = owner;
        this.methodName = methodName;
        this.paramList = paramList;
    }
}
