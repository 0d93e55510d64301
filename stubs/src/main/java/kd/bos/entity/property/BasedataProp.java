/* Stand-in for the host class kd.bos.entity.property.BasedataProp: a reference to a basedata (or bill) object; the column holds its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {

    protected String baseEntityId;
    protected boolean mustInput;
    /** The property holding the referenced id ("<name>_id"), when the type declares one. */
    protected PKFieldProp refIdProp;
    protected FieldDefValue defValue2;

    public BasedataProp() {
        propertyType = kd.bos.dataentity.entity.DynamicObject.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The id property; by default "<name>_id", typed like the referenced entity's key. */
    public PKFieldProp getRefIdProp() {
        if (refIdProp == null && name != null) {
            boolean text = kd.bos.host.Meta.exists(baseEntityId) && getComplexType().getPrimaryKey() instanceof VarcharProp;
            refIdProp = text ? new VarcharProp() : new LongProp();
            refIdProp.setName(name + "_id");
            refIdProp.refId = true;
        }
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = (PKFieldProp) refIdProp;
        this.refIdProp.refId = true;
    }

    /** The default of new objects: the referenced id when the default is a constant. */
    public void setDefValue2(FieldDefValue defValue2) {
        this.defValue2 = defValue2;
    }

    @Override
    public Object getDefaultValue() {
        return defValue2 != null && defValue2.getDefValueType() == FieldDefValueType.Const ? defValue2.getConstValue() : null;
    }

    /** Sets the reference from an id or an object. */
    @Override
    public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The name of the id property; nothing here reads it back (getRefIdProp carries the name). */
    public void setRefIdPropName(String refIdPropName) {
    }

    /** The table group (side table) the field is stored in: the stand-in keeps every field in its owner's table. */
    public String getTableGroup() {
        return "";
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType) getComplexType();
    }

    @Override
    public IDataEntityType getComplexType() {
        if (complexType == null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }
}
