/* Stand-in for the host class kd.bos.kscript.dom.expr.CodeExpr: an expression node of a parsed script. */
package kd.bos.kscript.dom.expr;

public abstract class CodeExpr {
}
