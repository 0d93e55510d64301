/*
 * Runs a grouped reduce whose logic lives in a script. On first use the script is evaluated with
 * KingScriptEngine, and the entry under functionName in the resulting map is cast to
 * ScriptGroupReduceFunction and cached. Each group's rows go to that function with this proxy's
 * ScriptFunctionContext. Exceptions from the function are logged and passed to
 * PAGenerateRuleHelper.tryPABusinessException.
 */
package kd.fi.pa.algox.script;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.rule.PAGenerateRuleHelper;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.kingscript.engine.KingScriptEngine;

@SdkPublic
public class GroupReduceFunctionProxy extends GroupReduceFunction {
    private static final long serialVersionUID = 279399023641088454L;
    private static final Log logger = LogFactory.getLog(GroupReduceFunctionProxy.class);

    private final String script;
    private final ScriptFunctionContext context;
    private String functionName;
    /**
     * volatile makes the cached function visible to other threads once it is assigned.
     */
    protected volatile ScriptGroupReduceFunction function;

    public GroupReduceFunctionProxy(String script) {
        this.script = script;
        this.context = new ScriptFunctionContext();
        this.functionName = "func";
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        // This call sits outside the try, so a script evaluation error or a failed cast is neither
        // logged nor converted here.
        this.checkAndInitFunction();
        try {
            function.reduce(iter, collector, this.context);
        } catch (Exception e) {
            logger.error(functionName + " error:", e);
            PAGenerateRuleHelper.tryPABusinessException(e);
        }
    }

    private void checkAndInitFunction() {
        if(null == this.function){
            KingScriptEngine engine = KingScriptEngine.create();

            @SuppressWarnings("unchecked")
            Map<String, Object> eval = (Map<String, Object>) engine.eval(script);
            // Falls back to "func" after setFunctionName(null). The name must be set before the
            // first reduce, because later changes do not replace the cached function.
            functionName = null == functionName ? "func" : functionName;
            function = (ScriptGroupReduceFunction) eval.get(functionName);
        }
    }

    /**
     * Requires a result row meta builder on the context, and a new context starts without one.
     */
    public RowMeta getResultRowMeta(){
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
