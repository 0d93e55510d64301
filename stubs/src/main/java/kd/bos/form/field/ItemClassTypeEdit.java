/* Stand-in for the host class kd.bos.form.field.ItemClassTypeEdit: the control of the field that chooses a basedata type (its items). */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ItemClassTypeEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
