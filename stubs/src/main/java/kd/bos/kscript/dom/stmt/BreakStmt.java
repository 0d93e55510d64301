/* Stand-in for the host class kd.bos.kscript.dom.stmt.BreakStmt. */
package kd.bos.kscript.dom.stmt;

public class BreakStmt extends CodeStmt {
    /** True for continue, false for break. */
    public final boolean isContinue;

    public BreakStmt(boolean isContinue) {
        this.isContinue = isContinue;
    }
}
