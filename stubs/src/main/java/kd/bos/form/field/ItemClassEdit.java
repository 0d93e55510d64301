/* Stand-in for the host class kd.bos.form.field.ItemClassEdit: the control of a field whose basedata type another field chooses. */
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
