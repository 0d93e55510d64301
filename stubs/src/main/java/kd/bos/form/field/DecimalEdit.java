/* Stand-in for the host class kd.bos.form.field.DecimalEdit: the control of a decimal field. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
