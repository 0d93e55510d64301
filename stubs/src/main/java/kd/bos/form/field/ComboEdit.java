/* Stand-in for the host class kd.bos.form.field.ComboEdit: the control of a drop-down field; plug-ins set its items. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;
    /** The statuses in which the field is locked (e.g. "submit,audit"); this stand-in locks no fields by status. */
    public void setLock(String lock) {
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /** The items set by a plug-in, else those of the field's metadata. */
    public List<ComboItem> getComboItems() {
        if (comboItems == null) {
            comboItems = new ArrayList<>();
            if (getProperty() instanceof ComboProp) {
                for (ValueMapItem i : ((ComboProp) getProperty()).getComboItems()) {
                    comboItems.add(new ComboItem(i.getName(), i.getValue()));
                }
            }
        }
        return comboItems;
    }
}
