/* Stand-in for the host class kd.bos.entity.property.BasedataProp: a reference to a basedata (or bill) object; the column holds its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField {

    protected String baseEntityId;
    protected boolean mustInput;
    /** The property holding the referenced id ("<name>_id"), when the type declares one. */
    protected PKFieldProp refIdProp;
    protected String refIdPropName;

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
        }
        return refIdProp;
    }

    public void setRefIdProp(PKFieldProp refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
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
