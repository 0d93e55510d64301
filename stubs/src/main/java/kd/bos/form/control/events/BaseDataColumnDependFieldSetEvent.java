/* Stand-in for the host class kd.bos.form.control.events.BaseDataColumnDependFieldSetEvent: a basedata column of a grid whose value depends on another field. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BaseDataColumnDependFieldSetEvent extends EventObject {

    private String fieldKey;
    private int row;
    private Object baseDataId;

    private final java.util.List<String[]> dependFields = new java.util.ArrayList<>();

    public BaseDataColumnDependFieldSetEvent(Object source) {
        super(source);
    }

    /** The basedata column (fieldKey) depends on another field: its lookup filters srcField by the value of dependField. */
    public void addDependField(String fieldKey, String srcField, String dependField) {
        dependFields.add(new String[]{fieldKey, srcField, dependField});
    }

    public java.util.List<String[]> getDependFields() {
        return dependFields;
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

    public Object getBaseDataId() {
        return baseDataId;
    }

    public void setBaseDataId(Object baseDataId) {
        this.baseDataId = baseDataId;
    }
}
