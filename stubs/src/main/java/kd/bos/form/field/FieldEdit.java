/* Stand-in for the host class kd.bos.form.field.FieldEdit: the control of a field (must-input, enable, caption). */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;
    private String entryKey;
    private String fieldKey;
    private LocaleString displayName;

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(getFieldKey());
    }

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : key;
    }

    /** A control made by a plug-in at run time is bound to this field. */
    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : getProperty() == null ? null : getProperty().getDisplayName();
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        clientState.put("mustInput", mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setEnable(String entryKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }

    public void setCaption(LocaleString caption) {
        clientState.put("caption", caption);
    }
}
