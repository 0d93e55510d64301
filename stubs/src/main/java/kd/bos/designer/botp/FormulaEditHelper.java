/* Stand-in for the host class kd.bos.designer.botp.FormulaEditHelper: inserts a picked field into an expression being edited. */
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

    /** Appends the picked node's id (a field key) to the expression text field. */
    public static void insertExpression(IFormView view, String treeKey, String expressionKey, String nodeId) {
        Object old = view.getModel().getValue(expressionKey);
        String text = old == null ? "" : old.toString();
        view.getModel().setValue(expressionKey, text.isEmpty() || text.endsWith(" ") ? text + nodeId : text + " " + nodeId);
    }
}
