/* Stand-in for the host class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty: rows of an item type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    /** The row type (the host exposes it as this public field). */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }
}
