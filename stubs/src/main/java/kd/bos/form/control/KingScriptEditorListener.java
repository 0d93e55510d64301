/* Stand-in for the host interface kd.bos.form.control.KingScriptEditorListener: hears actions of a script editor. */
package kd.bos.form.control;

import kd.bos.form.control.events.KingScriptEditorEvent;

public interface KingScriptEditorListener {

    default void codeEditorAction(KingScriptEditorEvent e) {
    }
}
