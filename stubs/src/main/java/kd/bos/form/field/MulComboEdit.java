/* Stand-in for the host class kd.bos.form.field.MulComboEdit: the control of a multi-choice drop-down field. */
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
