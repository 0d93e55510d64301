/*
 * Runs formula scripts on a kscript Interpreter kept per thread, and separately lists the names a
 * script refers to without running it. runScript asks getInterpreter for the calling thread's
 * interpreter, then hands the script and ctx to FormulaEngine. getInterpreter builds that
 * interpreter on first use, with PAFormulaFunctions and BaseFormulaFunctions as its only function
 * providers, and replaces it after a run count is exceeded. extractVariables parses the text into
 * statements and walks them recursively through the statement and expression overloads, filling
 * one shared set. Callers reach the single instance through getEngine, and all mutable state lives
 * in two thread locals.
 */
package kd.fi.pa.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.api.BaseFormulaFunctions;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.kscript.dom.expr.ArrayIndexerExpr;
import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.ConditionExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.LambdaExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.ObjectCreateExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.BlockStmt;
import kd.bos.kscript.dom.stmt.CaseItem;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.DoStmt;
import kd.bos.kscript.dom.stmt.ExprListStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;
import kd.bos.kscript.dom.stmt.ForStmt;
import kd.bos.kscript.dom.stmt.IfStmt;
import kd.bos.kscript.dom.stmt.ReturnStmt;
import kd.bos.kscript.dom.stmt.SwitchStmt;
import kd.bos.kscript.dom.stmt.VarDeclItem;
import kd.bos.kscript.dom.stmt.VarDeclStmt;
import kd.bos.kscript.dom.stmt.WhileStmt;
import kd.bos.kscript.parser.KScriptParser;
import kd.bos.kscript.parser.Lexer;
import kd.bos.kscript.parser.TokenList;
import kd.bos.kscript.runtime.Interpreter;

public class ScriptEngine {

    /**
     * Each thread gets its own interpreter, built lazily by getInterpreter, so no interpreter is
     * shared across threads.
     */
    private final static ThreadLocal<Interpreter> interpreterThreadLocal = new ThreadLocal<>();
    /**
     * Per-thread count of getInterpreter calls since the current interpreter was built; it drives
     * the periodic rebuild.
     */
    private final static ThreadLocal<Integer> scriptRunCountThreadLocal = new ThreadLocal<>();


    /**
     * Private so that the holder's INSTANCE is the only engine.
     */
    private ScriptEngine() {
    }

    /**
     * Returns the same engine on every call; the holder class creates it once, when it is first
     * accessed.
     */
    public static ScriptEngine getEngine() {
        return ScriptEngineHolder.INSTANCE;
    }

    /**
     * Counts calls per thread and returns the cached interpreter, building a new one when none
     * exists or when the stored count exceeds 1000. Trace: the first call stores 1 and the 1001st
     * stores 1001. The 1002nd sees 1001 > 1000, discards the old interpreter and stores 1, so each
     * interpreter serves 1001 runs.
     */
    private Interpreter getInterpreter() {
        Interpreter interpreter = interpreterThreadLocal.get();
        Integer scriptRunCount = scriptRunCountThreadLocal.get();
        if (scriptRunCount == null) {
            scriptRunCountThreadLocal.set(1);
        } else if (scriptRunCount > 1000) {
            interpreter = null;
            scriptRunCountThreadLocal.set(1);
        } else {
            scriptRunCountThreadLocal.set(scriptRunCount + 1);
        }
        if (interpreter == null) {
            interpreter = new Interpreter();
            // Emptying the provider list first leaves only the two providers added below, in this
            // order.
            interpreter.funcProviderList.clear();
            interpreter.addFunctionProvider(new PAFormulaFunctions());
            interpreter.addFunctionProvider(new BaseFormulaFunctions());
            interpreter.setForBot(true);
            // Cached only after full setup, so later calls on this thread reuse the configured
            // interpreter.
            interpreterThreadLocal.set(interpreter);
        }
        return interpreter;
    }


    /**
     * Drops only this thread's interpreter and keeps its run count, so the next call builds a
     * fresh one while counting on from the old value.
     */
    public void clear() {
        interpreterThreadLocal.remove();
    }



    /**
     * Evaluates script on this thread's interpreter, passing ctx straight to FormulaEngine, and
     * returns the result. A RunFormulaException is rethrown as KDBizException, keeping the cause
     * and its message.
     */
    public Object runScript(String script, Map ctx) {
        Interpreter interpreter =getInterpreter();
        try {
            return FormulaEngine.runFormula(interpreter, script, ctx);
        } catch (RunFormulaException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * Unboxes obj only when it is an Integer; anything else, including null, a Long 5L or the
     * string "5", yields defaultVal.
     */
    public int getIntValue(Object obj, int defaultVal) throws ClassCastException {
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        return defaultVal;
    }

    /**
     * Parses script without running it and returns the referenced names, with duplicates collapsed
     * by the set. Any failure, whether a syntax error or a node that fails a cast, becomes a
     * KDBizException carrying only the original message, not the cause.
     */
    public Set<String> extractVariables(String script) {
        Set<String> vars = new HashSet<>();
        try {
            // Lexer, token list and parser are chained in this order; parse fills parser.stmtList
            // with the top-level statements walked below.
            Lexer lexer = new Lexer(script);
            TokenList tokList = new TokenList(lexer);
            KScriptParser parser = new KScriptParser(tokList);
            parser.parse();
            for (Object stmtItem : parser.stmtList) {
                extractVariables((CodeStmt) stmtItem, vars);
            }
            return vars;
        } catch (Exception ignore) {
            throw new KDBizException(ignore.getMessage());
        }
    }


    /**
     * Walks every nested statement list and expression of the statement kinds handled here; null
     * and any other statement kind add nothing.
     */
    public void extractVariables(CodeStmt stmt, Set<String> vars) {
        if (stmt == null) {
            return;
        }
        if (stmt instanceof ExprStmt) {
            extractVariables(((ExprStmt) stmt).expr, vars);
        } else if (stmt instanceof BlockStmt) {
            if (((BlockStmt) stmt).stmtList != null) {
                for (Object stmtItem : ((BlockStmt) stmt).stmtList) {
                    extractVariables((CodeStmt) stmtItem, vars);
                }
            }
        } else if (stmt instanceof DoStmt) {
            extractVariables(((DoStmt) stmt).testExpr, vars);
            if (((DoStmt) stmt).stmtList != null) {
                for (Object stmtItem : ((DoStmt) stmt).stmtList) {
                    extractVariables((CodeStmt) stmtItem, vars);
                }
            }
        } else if (stmt instanceof ExprListStmt) {
            if (((ExprListStmt) stmt).exprList != null) {
                for (Object paramExpr : ((ExprListStmt) stmt).exprList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
        } else if (stmt instanceof ForStmt) {
            extractVariables(((ForStmt) stmt).testExpr, vars);
            // Init and increment parts are statements, so they go back through this overload
            // rather than the expression one.
            extractVariables(((ForStmt) stmt).initStmt, vars);
            extractVariables(((ForStmt) stmt).incrementStmt, vars);
            if (((ForStmt) stmt).stmtList != null) {
                for (Object stmtItem : ((ForStmt) stmt).stmtList) {
                    extractVariables((CodeStmt) stmtItem, vars);
                }
            }
        } else if (stmt instanceof IfStmt) {
            extractVariables(((IfStmt) stmt).testExpr, vars);
            if (((IfStmt) stmt).trueStmtList != null) {
                for (Object stmtItem : ((IfStmt) stmt).trueStmtList) {
                    extractVariables((CodeStmt) stmtItem, vars);
                }
            }
            if (((IfStmt) stmt).elseIfList != null) {
                // Else-if entries are cast to CodeStmt and dispatched like any other statement.
                for (Object stmtItem : ((IfStmt) stmt).elseIfList) {
                    extractVariables((CodeStmt) stmtItem, vars);
                }
            }
            if (((IfStmt) stmt).elseStmtList != null) {
                for (Object stmtItem : ((IfStmt) stmt).elseStmtList) {
                    extractVariables((CodeStmt) stmtItem, vars);
                }
            }
        } else if (stmt instanceof ReturnStmt) {
            extractVariables(((ReturnStmt) stmt).expr, vars);
        } else if (stmt instanceof SwitchStmt) {
            // Only the switch test and the case bodies are walked; case label values are not
            // visited.
            extractVariables(((SwitchStmt) stmt).testExpr, vars);
            if (((SwitchStmt) stmt).caseItemList != null) {
                for (Object stmtItem : ((SwitchStmt) stmt).caseItemList) {
                    if (((CaseItem) stmtItem).stmtList != null) {
                        for (Object caseItemStmt : ((CaseItem) stmtItem).stmtList) {
                            extractVariables((CodeStmt) caseItemStmt, vars);
                        }
                    }
                }
            }
            // The default branch is held apart from caseItemList, so it needs its own walk.
            if (((SwitchStmt) stmt).defaultCaseItem != null && ((SwitchStmt) stmt).defaultCaseItem.stmtList != null) {
                for (Object caseItemStmt : ((SwitchStmt) stmt).defaultCaseItem.stmtList) {
                    extractVariables((CodeStmt) caseItemStmt, vars);
                }
            }
        } else if (stmt instanceof VarDeclStmt) {
            // Only each initialiser expression is visited, so a declared name is not added from
            // the declaration itself.
            if (((VarDeclStmt) stmt).varDeclList != null) {
                for (Object item : ((VarDeclStmt) stmt).varDeclList) {
                    extractVariables(((VarDeclItem) item).initExpr, vars);
                }
            }
        } else if (stmt instanceof WhileStmt) {
            extractVariables(((WhileStmt) stmt).testExpr, vars);
            if (((WhileStmt) stmt).stmtList != null) {
                for (Object stmtItem : ((WhileStmt) stmt).stmtList) {
                    extractVariables((CodeStmt) stmtItem, vars);
                }
            }
        }
    }

    /**
     * Adds names at the leaves and recurses through composite expressions; null and any kind not
     * handled here add nothing. A PropertyExpr is added whole through toString and its parts are
     * not visited, so a property chain enters the set as one entry.
     */
    public void extractVariables(CodeExpr expr, Set<String> vars) {
        if (expr == null) {
            return;
        }
        if (expr instanceof PropertyExpr) {
            vars.add(expr.toString());
        } else if (expr instanceof IdentifierExpr) {
            vars.add(expr.toString());
        } else if (expr instanceof BinaryOpExpr) {
            extractVariables(((BinaryOpExpr) expr).left, vars);
            extractVariables(((BinaryOpExpr) expr).right, vars);
        } else if (expr instanceof ArrayIndexerExpr) {
            extractVariables(((ArrayIndexerExpr) expr).targetObjExpr, vars);
            extractVariables(((ArrayIndexerExpr) expr).indexExpr, vars);
        } else if (expr instanceof ConditionExpr) {
            extractVariables(((ConditionExpr) expr).testExpr, vars);
            extractVariables(((ConditionExpr) expr).trueExpr, vars);
            extractVariables(((ConditionExpr) expr).falseExpr, vars);
        } else if (expr instanceof LambdaExpr) {
            // Parameter expressions are walked too, so whatever names they hold are collected
            // alongside the names from the body.
            if (((LambdaExpr) expr).paramList != null) {
                for (Object paramExpr : ((LambdaExpr) expr).paramList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
            extractVariables(((LambdaExpr) expr).expr, vars);
        } else if (expr instanceof MethodInvokeExpr) {
            // The owner and the argument expressions are walked, but the method name itself is
            // never added.
            extractVariables(((MethodInvokeExpr) expr).owner, vars);
            if (((MethodInvokeExpr) expr).paramList != null) {
                for (Object paramExpr : ((MethodInvokeExpr) expr).paramList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
        } else if (expr instanceof ObjectCreateExpr) {
            if (((ObjectCreateExpr) expr).initExprList != null) {
                for (Object paramExpr : ((ObjectCreateExpr) expr).initExprList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
            if (((ObjectCreateExpr) expr).paramList != null) {
                for (Object paramExpr : ((ObjectCreateExpr) expr).paramList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
        } else if (expr instanceof UnaryExpr) {
            extractVariables(((UnaryExpr) expr).expr, vars);
        }
    }

    /**
     * Initialisation-on-demand holder: INSTANCE is built when getEngine first initialises this
     * class.
     */
    private static class ScriptEngineHolder {

        private static final ScriptEngine INSTANCE = new ScriptEngine();
    }
}
