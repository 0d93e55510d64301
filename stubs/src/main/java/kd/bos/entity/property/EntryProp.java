/* Stand-in for the host class kd.bos.entity.property.EntryProp: an entry (rows stored in their own table). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
        propertyType = kd.bos.dataentity.entity.DynamicObjectCollection.class;
    }
}
