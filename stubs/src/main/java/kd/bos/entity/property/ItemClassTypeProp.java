/* Stand-in for the host class kd.bos.entity.property.ItemClassTypeProp: the field holding which entity an ItemClassProp references. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends TextProp {

    private final List<String> itemTypes = new ArrayList<>();
    private MainEntityType itemType;

    /** The entities that may be chosen. */
    public List<String> getItemTypes() {
        return itemTypes;
    }

    /** The entity chosen when none is. */
    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    /** Replaces the entities that may be chosen. */
    public void setBaseEntityIds(List<String> baseEntityIds) {
        itemTypes.clear();
        itemTypes.addAll(baseEntityIds);
    }
}
