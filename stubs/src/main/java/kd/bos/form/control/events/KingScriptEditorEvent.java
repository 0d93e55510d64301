/* Stand-in for the host class kd.bos.form.control.events.KingScriptEditorEvent: an action of a script editor. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class KingScriptEditorEvent extends EventObject {

    private String key;
    private String value;

    public KingScriptEditorEvent(Object source) {
        super(source);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
