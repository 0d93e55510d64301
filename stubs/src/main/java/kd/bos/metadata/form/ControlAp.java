/* Stand-in for the host class kd.bos.metadata.form.ControlAp: a control of a form's layout; T is the runtime control it becomes. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp<T> {

    protected String id;
    protected String key;
    protected LocaleString name;
    protected String parentId;
    protected int index;
    protected String lock;
    protected String visible;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The statuses in which the control is locked, e.g. "new,edit". */
    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The statuses in which the control is shown. */
    public void setVisible(String visible) {
        this.visible = visible;
    }

    /** The control's description as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", key);
        map.put("caption", name == null ? null : name.getLocaleValue());
        map.put("index", index);
        map.put("lock", lock);
        map.put("visible", visible);
        return map;
    }
}
