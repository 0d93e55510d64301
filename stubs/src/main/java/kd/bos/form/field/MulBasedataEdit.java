/* Stand-in for the host class kd.bos.form.field.MulBasedataEdit: the control of a multi-basedata field. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
