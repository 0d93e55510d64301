/*
 * Returns the name of the first ParentBasedataProp met while iterating an entity's fields, or an
 * empty string when the entity has none. Dimension treats the empty string as a flat list.
 */
package kd.fi.pa.mservice;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ParentBasedataProp;

public class BusinessEntityUtil {
    public static String getParentBasedataPropKey(String entityname) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityname);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getFields();
        for (IDataEntityProperty value : allFields.values()) {
            if (value instanceof ParentBasedataProp) {
                return value.getName();
            }
        }
        return "";
    }
}
