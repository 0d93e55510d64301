/* Stand-in for the host class kd.bos.kscript.dom.stmt.CodeStmt: a statement node of a parsed script. */
package kd.bos.kscript.dom.stmt;

public abstract class CodeStmt {
}
