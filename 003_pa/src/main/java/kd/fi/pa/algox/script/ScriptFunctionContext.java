/*
 * State shared between a function proxy and its script: source and result row meta builders, an id
 * creator and a map of named custom parameters. The proxies create it empty, so the builders and
 * id creator stay null until a setter fills them, and a proxy's getResultRowMeta depends on the
 * result builder. Because the class is Serializable, every value stored in it must also be
 * serializable for the context to serialize.
 */
package kd.fi.pa.algox.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ScriptFunctionContext implements Serializable {
    private static final long serialVersionUID = 4995047625615882243L;
    private PARowMetaBuilder sourceRowMetaBuilder;
    private PARowMetaBuilder resultRowMetaBuilder;

    private PAIdCreator idCreator;

    /**
     * getCustomParams hands out this live map, so edits made through it change the context's
     * parameters.
     */
    private final Map<String, Object> customParams = new HashMap<>(16);

    public void putCustomParam(String name, Object value) {
        customParams.put(name, value);
    }

    public Object getCustomParam(String name) {
        return customParams.get(name);
    }

    public PARowMetaBuilder getSourceRowMetaBuilder() {
        return sourceRowMetaBuilder;
    }

    public void setSourceRowMetaBuilder(PARowMetaBuilder sourceRowMetaBuilder) {
        this.sourceRowMetaBuilder = sourceRowMetaBuilder;
    }

    public PARowMetaBuilder getResultRowMetaBuilder() {
        return resultRowMetaBuilder;
    }

    public void setResultRowMetaBuilder(PARowMetaBuilder resultRowMetaBuilder) {
        this.resultRowMetaBuilder = resultRowMetaBuilder;
    }

    public PAIdCreator getIdCreator() {
        return idCreator;
    }

    public void setIdCreator(PAIdCreator idCreator) {
        this.idCreator = idCreator;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
