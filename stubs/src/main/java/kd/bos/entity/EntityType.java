/* Stand-in for the host class kd.bos.entity.EntityType: an entity or entry type built from metadata. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** A property of this type or of one of its entries (or the entry property itself), by name. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : properties) {
            if (q instanceof kd.bos.entity.property.EntryProp) {
                p = ((EntityType) ((kd.bos.entity.property.EntryProp) q).getItemType()).findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Fields of this type by name (entries not included). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (!(p instanceof kd.bos.entity.property.EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
