/* Stand-in for the host class kd.bos.entity.report.CellStyle: the cell (field, row) a colour is set on; the colour
 * is taken and not kept: nothing reads it. */
package kd.bos.entity.report;

public class CellStyle {

    private String fieldKey;
    private int row = -1;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setForeColor(String foreColor) {
    }
}
