/* Stand-in for the host class kd.bos.form.field.TextEdit: the control of a text field. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
