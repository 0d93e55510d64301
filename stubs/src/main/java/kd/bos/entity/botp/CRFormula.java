/* Stand-in for the host class kd.bos.entity.botp.CRFormula: a formula as the expression designer edits it (a JSON bean). */
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class CRFormula {

    private String expression = "";
    private String exprTran = "";
    private LocaleString description;

    /** The formula itself, in field numbers. */
    public String getExpression() {
        return expression == null ? "" : expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The formula as the user reads it (field names for numbers). */
    public String getExprTran() {
        return exprTran == null ? "" : exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
