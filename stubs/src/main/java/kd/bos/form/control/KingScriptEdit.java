/* Stand-in for the host class kd.bos.form.control.KingScriptEdit: a script editor holding its text; actions go to its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.KingScriptEditorEvent;

public class KingScriptEdit extends Control {

    private final List<KingScriptEditorListener> listeners = new ArrayList<>();
    private String text;

    public void addScriptEditorListener(KingScriptEditorListener listener) {
        listeners.add(listener);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The editor raises an event (e.g. "getCodeEditorConfig" as it loads): its key and value go to the listeners. */
    public void action(String action, String value) {
        KingScriptEditorEvent e = new KingScriptEditorEvent(this);
        e.setKey(action);
        e.setValue(value);
        for (KingScriptEditorListener l : new ArrayList<>(listeners)) {
            l.codeEditorAction(e);
        }
    }
}
