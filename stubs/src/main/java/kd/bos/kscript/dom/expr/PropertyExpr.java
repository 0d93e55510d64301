/* Stand-in for the host class kd.bos.kscript.dom.expr.PropertyExpr. */
package kd.bos.kscript.dom.expr;

public class PropertyExpr extends CodeExpr {
    public final CodeExpr owner;
    public final String name;

    public PropertyExpr(CodeExpr owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    /** The dotted path, e.g. "org.number". */
    @Override
    public String toString() {
        return owner + "." + name;
    }
}
