/* Stand-in for the host class kd.bos.form.field.LargeTextEdit: the control of a large text field. */
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
}
