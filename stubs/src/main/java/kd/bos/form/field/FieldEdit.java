/* Stand-in for the host class kd.bos.form.field.FieldEdit: the control of a field (must-input, enable, caption). */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public String getFieldKey() {
        return key;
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
