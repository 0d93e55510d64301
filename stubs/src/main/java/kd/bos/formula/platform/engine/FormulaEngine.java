/*
 * Stand-in for the host class kd.bos.formula.platform.engine.FormulaEngine: parses a formula with the
 * kscript parser (the last 1000 texts are kept parsed) and runs it on the given interpreter, the
 * context map giving the variables.
 */
package kd.bos.formula.platform.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.parser.KScriptParser;
import kd.bos.kscript.parser.Lexer;
import kd.bos.kscript.parser.TokenList;
import kd.bos.kscript.runtime.Interpreter;

public class FormulaEngine {

    private static final Map<String, List<CodeStmt>> PARSED = Collections.synchronizedMap(
        new LinkedHashMap<String, List<CodeStmt>>(64, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, List<CodeStmt>> eldest) {
                return size() > 1000;
            }
        });

    private FormulaEngine() {
    }

    /**
     * The value of the formula's expression, null for an empty formula; any parse or run failure
     * becomes a RunFormulaException naming the formula.
     */
    @SuppressWarnings("unchecked")
    public static Object runFormula(Interpreter interpreter, String formula, Map ctx) {
        try {
            List<CodeStmt> stmts = PARSED.computeIfAbsent(String.valueOf(formula), text -> {
                KScriptParser parser = new KScriptParser(new TokenList(new Lexer(text)));
                parser.parse();
                return parser.stmtList;
            });
            return interpreter.execute(stmts, ctx);
        } catch (RuntimeException e) {
            throw new RunFormulaException("Formula '" + formula + "': " + e.getMessage(), e);
        }
    }
}
