/* Stand-in for the host class kd.bos.entity.property.ComboProp: a drop-down field with its items. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();
    private String defaultValue;

    /** The item a new object starts with (metadata "default"). */
    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }

    /** The name shown for a stored value, or "" when none matches. */
    public String getItemByName(Object value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(String.valueOf(value))) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
