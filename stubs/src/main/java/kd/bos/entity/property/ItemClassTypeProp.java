/* Stand-in for the host class kd.bos.entity.property.ItemClassTypeProp: the field holding which entity an ItemClassProp references. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class ItemClassTypeProp extends TextProp {

    private final List<String> itemTypes = new ArrayList<>();

    /** The entities that may be chosen. */
    public List<String> getItemTypes() {
        return itemTypes;
    }
}
