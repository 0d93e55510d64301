/* Stand-in for the host class kd.bos.form.field.ItemClassTypeEdit: the control of the field that chooses a basedata type. */
package kd.bos.form.field;

public class ItemClassTypeEdit extends FieldEdit {
}
