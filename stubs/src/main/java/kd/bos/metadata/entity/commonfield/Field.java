/* Stand-in for the host class kd.bos.metadata.entity.commonfield.Field: a field of an entity's designer metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {

    protected boolean mustInput;
    protected boolean enableNull;
    protected String fieldName;
    protected Integer index;
    protected Object defValue;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    /** The column the field is stored in. */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** Its position among its parent's items. */
    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** Fills the runtime property with this field's name, caption, column and must-input flag. */
    protected <P extends FieldProp> P fill(P prop) {
        prop.setName(key);
        prop.setDisplayName(name);
        prop.setAlias(fieldName);
        prop.setMustInput(mustInput);
        return prop;
    }
}
