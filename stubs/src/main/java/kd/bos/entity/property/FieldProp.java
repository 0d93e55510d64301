/* Stand-in for the host class kd.bos.entity.property.FieldProp: a stored field of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.IDataModel;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    protected boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The SQL column type of the field. */
    public String getColumnType() {
        return "VARCHAR(1000)";
    }
}
