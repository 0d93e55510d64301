/* Stand-in for the host class kd.bos.form.control.KingScriptEdit: a script editor. */
package kd.bos.form.control;

public class KingScriptEdit extends Control {
}
