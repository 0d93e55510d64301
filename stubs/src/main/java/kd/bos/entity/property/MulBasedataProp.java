/* Stand-in for the host class kd.bos.entity.property.MulBasedataProp: several references, stored in a link table (fid, fbasedataid). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;

public class MulBasedataProp extends DynamicCollectionProperty {

    protected String baseEntityId;

    public MulBasedataProp() {
        propertyType = kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced basedata. */
    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
