/*
 * Runs a one-row-to-one-row map whose logic lives in a script. On first use the script is
 * evaluated with KingScriptEngine, and the entry under functionName is cast to ScriptMapFunction
 * and cached. Each row is passed to it with this proxy's ScriptFunctionContext. Exceptions are
 * logged and passed to PAGenerateRuleHelper.tryPABusinessException.
 */
package kd.fi.pa.algox.script;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.rule.PAGenerateRuleHelper;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.kingscript.engine.KingScriptEngine;

@SdkPublic
public class MapFunctionProxy extends MapFunction {
    private static final long serialVersionUID = 1618035253671117736L;
    private static final Log logger = LogFactory.getLog(MapFunctionProxy.class);

    private final String script;
    private final ScriptFunctionContext context;
    private String functionName;
    /**
     * volatile makes the cached function visible to other threads once it is assigned.
     */
    protected volatile ScriptMapFunction function;

    public MapFunctionProxy(String script) {
        this.script = script;
        this.context = new ScriptFunctionContext();
        this.functionName = "func";
    }

    @Override
    public RowX map(RowX row) {
        this.checkAndInitFunction();
        try {
            return function.map(row, context);
        } catch (Exception e) {
            logger.error(functionName + " error:", e);
            PAGenerateRuleHelper.tryPABusinessException(e);
            // If the helper returns without throwing, the input row is passed on unchanged.
            return row;
        }
    }

    private void checkAndInitFunction() {
        if (null == this.function) {
            KingScriptEngine engine = KingScriptEngine.create();

            @SuppressWarnings("unchecked")
            Map<String, Object> eval = (Map<String, Object>) engine.eval(script);
            functionName = null == functionName ? "func" : functionName;
            // Falls back to "func" after setFunctionName(null). Later name changes do not replace
            // the cached function.
            function = (ScriptMapFunction) eval.get(functionName);
        }
    }

    /**
     * Requires a result row meta builder on the context, and a new context starts without one.
     */
    public RowMeta getResultRowMeta() {
        return context.getResultRowMetaBuilder().getRowMeta();
    }


    public String getScript() {
        return script;
    }

    public ScriptFunctionContext getContext() {
        return context;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }


}
