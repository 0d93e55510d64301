/* Stand-in for the host class kd.bos.entity.MainEntityType: the head type of a bill or basedata, with its entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The database route of the entity's tables; every route is the one database of the stand-in. */
    public String getDBRouteKey() {
        return "fias";
    }

    /** The form type of the metadata: bill, basedata, dynamic, parameter, report ...; nothing reads it back. */
    public void setFormType(String formType) {
    }

    /** This type and every entry and sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** All fields of the head and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }

    /** Re-indexes the properties of the head and every entry (ordinal and owner), e.g. after properties were added. */
    public void createPropIndexsNoCache() {
        for (EntityType type : getAllEntities().values()) {
            int i = 0;
            for (IDataEntityProperty p : type.getProperties()) {
                ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).setOrdinal(i++);
                ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).setParent(type);
            }
        }
    }
}
