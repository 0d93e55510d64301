/* Stand-in for the host class kd.bos.form.control.events.BaseDataColumnDependFieldSetEvent: a basedata column of a grid whose value depends on another field. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BaseDataColumnDependFieldSetEvent extends EventObject {

    private String fieldKey;
    private int row;

    public BaseDataColumnDependFieldSetEvent(Object source) {
        super(source);
    }

    /** The basedata column (fieldKey) depends on another field; this stand-in's lookups do not filter by it. */
    public void addDependField(String fieldKey, String srcField, String dependField) {
    }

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
}
