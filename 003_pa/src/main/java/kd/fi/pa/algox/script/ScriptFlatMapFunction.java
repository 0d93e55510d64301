/*
 * Contract a script object implements to emit any number of rows per input row through the
 * collector.
 */
package kd.fi.pa.algox.script;

import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class ScriptFlatMapFunction {
    public abstract void flatMap(RowX input, Collector collector, ScriptFunctionContext context);
}
