/*
 * Static metadata helpers: getTypePropName maps a possibly dotted item-class field key to its
 * companion type-property key. It uses getItemClassTypeProp to find that property and
 * getRootEntityType to reach the main entity.
 */
package kd.fi.pa.bservice;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.util.StringUtils;

public class EntityUtils {

    public static String getTypePropName(String entityname, String field) {
        String prefixField = "";
        String itemclassField;
        if (field.contains(".")) {
            // Splits at the last dot: "entry.item" gives prefix "entry" and key "item". A key
            // without a dot leaves the prefix empty.
            int lastIndexOf = field.lastIndexOf(".");
            prefixField = field.substring(0, lastIndexOf);
            itemclassField = field.substring(lastIndexOf + 1);
        } else {
            itemclassField = field;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityname);
        // The last path segment is looked up across the main entity type and its entries.
        IDataEntityProperty property = dataEntityType.findProperty(itemclassField);
        if (property instanceof ItemClassProp) {
            ItemClassTypeProp  itemClassTypeProp = getItemClassTypeProp((ItemClassProp) property);
            if(itemClassTypeProp != null){
                // The prefix goes back in front of the type property's name, so "entry.item" with
                // type property "itemtype" yields "entry.itemtype".
                return StringUtils.isEmpty(prefixField)?itemClassTypeProp.getName():prefixField + "."+itemClassTypeProp.getName();
            }
        }
        // An empty string means not found, not an item-class field, or no usable type property.
        return "";
    }

    public static ItemClassTypeProp getItemClassTypeProp(ItemClassProp property) {
        // Sibling properties are searched first, then the root entity. Whatever is found must be
        // an ItemClassTypeProp or the cast throws.
        ItemClassTypeProp typeprop = (ItemClassTypeProp) property.getParent().getProperties().get(property.getTypePropName());
        MainEntityType rootEntityType = getRootEntityType(property);
        if (typeprop == null && rootEntityType != null) {
            typeprop = (ItemClassTypeProp) rootEntityType.findProperty(property.getTypePropName());
        }
        if (typeprop == null) {
            return null;
        }
        if(typeprop.getItemTypes().isEmpty()){
            return null;
        }
        return typeprop;
    }

    public static MainEntityType getRootEntityType(DynamicProperty property) {
        if (property.getParent() instanceof MainEntityType) {
            return (MainEntityType) property.getParent();
        }
        if (property.getParent() instanceof SubEntryType) {
            // A sub-entry type sits under an entry type under the main type, hence three getParent
            // calls; an entry field needs two.
            return (MainEntityType) property.getParent().getParent().getParent();
        }
        if (property.getParent() instanceof EntryType) {
            return (MainEntityType) property.getParent().getParent();
        }
        return null;
    }

    public static EntityProppertyPath getEntityProppertyPath(IDataEntityProperty property) {
        return new EntityProppertyPath(property);
    }
}
