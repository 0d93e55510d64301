/* Stand-in for the host class kd.bos.kscript.dom.expr.IdentifierExpr. */
package kd.bos.kscript.dom.expr;

public class IdentifierExpr extends CodeExpr {
    public final String value;

    public IdentifierExpr(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
