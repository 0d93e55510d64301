/* Stand-in for the host class kd.bos.metadata.entity.commonfield.ComboField: a drop-down field with its items. */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<ComboProp> {

    private List<ComboItem> items = new ArrayList<>();

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
