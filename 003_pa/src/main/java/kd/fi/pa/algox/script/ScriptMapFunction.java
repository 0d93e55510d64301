/*
 * Contract a script object implements to turn one row into one row.
 */
package kd.fi.pa.algox.script;

import kd.bos.algox.RowX;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class ScriptMapFunction {
    public abstract RowX map(RowX input, ScriptFunctionContext context);
}
