/* Stand-in for the host class kd.bos.metadata.form.control.FieldAp: the layout control of a field. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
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

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fieldId", fieldId);
        map.put("mustInput", field != null && field.isMustInput());
        return map;
    }
}
