/*
 * Contract a script object implements to reduce one group of rows, emitting results through the
 * collector.
 */
package kd.fi.pa.algox.script;

import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class ScriptGroupReduceFunction {
    public abstract void reduce(Iterable<RowX> iter, Collector collector, ScriptFunctionContext context);
}
