/* Stand-in for the host class kd.bos.metadata.form.control.FieldAp: the layout control of a field. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {

    protected String fieldId;
    protected Field<?> field;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    /** The runtime control of the field: the edit its field type gets, keyed and captioned like this layout item. */
    public FieldEdit buildRuntimeControl() {
        // Only these four field types get their own edit class here, and every other field, such
        // as a date field, gets a plain FieldEdit; the platform has edit classes of its own for
        // such field types.
        FieldEdit edit = field instanceof BasedataField ? new BasedataEdit() : field instanceof ComboField ? new ComboEdit()
                : field instanceof DecimalField ? new DecimalEdit() : field instanceof TextField ? new TextEdit() : new FieldEdit();
        edit.setKey(key);
        edit.setDisplayName(name);
        edit.setMustInput(field != null && field.isMustInput());
        return edit;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fieldId", fieldId);
        map.put("mustInput", field != null && field.isMustInput());
        return map;
    }
}
