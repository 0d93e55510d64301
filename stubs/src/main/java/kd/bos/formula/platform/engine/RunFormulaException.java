/* Stand-in for the host class kd.bos.formula.platform.engine.RunFormulaException: a formula failed to parse or run. */
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
