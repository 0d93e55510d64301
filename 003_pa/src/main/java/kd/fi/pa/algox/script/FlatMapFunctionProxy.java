/*
 * Runs a flat-map step whose logic lives in a script. On first use the script is evaluated with
 * KingScriptEngine, and the result is read as a map of named objects. The entry under functionName
 * is cast to ScriptFlatMapFunction and cached. Each row is then passed to that function together
 * with this proxy's ScriptFunctionContext. Exceptions from the function are logged with the
 * function name and passed to PAGenerateRuleHelper.tryPABusinessException.
 */
package kd.fi.pa.algox.script;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.rule.PAGenerateRuleHelper;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.kingscript.engine.KingScriptEngine;

/**
 * <p>
 * 解释执行的脚本版FlatMapFunction。
 */
@SdkPublic
public class FlatMapFunctionProxy extends FlatMapFunction {

    private static final long serialVersionUID = 1493399027987751946L;
    private static final Log logger = LogFactory.getLog(FlatMapFunctionProxy.class);

    private final String script;
    private final ScriptFunctionContext context;
    private String functionName;
    /**
     * volatile makes the cached function visible to other threads once it is assigned.
     */
    protected volatile ScriptFlatMapFunction function;

    public FlatMapFunctionProxy(String script) {
        this.script = script;
        this.context = new ScriptFunctionContext();
        this.functionName = "func";
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        // This call sits outside the try, so a script evaluation error or a failed cast is neither
        // logged nor converted here.
        this.checkAndInitFunction();
        try {
            function.flatMap(rowX, collector, context);
        } catch (Exception e) {
            logger.error(functionName + " error:", e);
            PAGenerateRuleHelper.tryPABusinessException(e);
        }
    }

    private void checkAndInitFunction() {
        if (null == this.function) {
            KingScriptEngine engine = KingScriptEngine.create();

            @SuppressWarnings("unchecked")
            Map<String, Object> eval = (Map<String, Object>) engine.eval(script);
            // Falls back to "func" after setFunctionName(null). The name must be set before the
            // first flatMap, because later changes do not replace the cached function.
            functionName = null == functionName ? "func" : functionName;
            function = (ScriptFlatMapFunction) eval.get(functionName);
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
