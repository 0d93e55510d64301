/* Stand-in for the host class kd.bos.entity.property.RefBillProp: a reference to a bill. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;

public class RefBillProp extends DynamicComplexProperty {

    private String billEntityId;

    public RefBillProp() {
        propertyType = kd.bos.dataentity.entity.DynamicObject.class;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    @Override
    public IDataEntityType getComplexType() {
        if (complexType == null) {
            complexType = EntityMetadataCache.getDataEntityType(billEntityId);
        }
        return complexType;
    }
}
