/* Stand-in for the host class kd.bos.form.field.DecimalEdit: the control of a decimal field. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {

    private int summary;
    private int scale = -1;

    /** Whether (1) the entry grid sums this column. */
    public void setSummary(int summary) {
        this.summary = summary;
    }

    public int getSummary() {
        return summary;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
