/* Stand-in for the host interface kd.bos.form.control.events.KingScriptEditorListener: hears actions of a script editor. */
package kd.bos.form.control.events;

public interface KingScriptEditorListener {

    default void codeEditorAction(KingScriptEditorEvent e) {
    }
}
