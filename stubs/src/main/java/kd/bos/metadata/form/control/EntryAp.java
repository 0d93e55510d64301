/* Stand-in for the host class kd.bos.metadata.form.control.EntryAp: the layout of an entry grid and its columns. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<Object> {

    private boolean showSeq;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The runtime grid with the runtime controls of its fields. */
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        for (ControlAp<?> item : items) {
            if (item instanceof FieldAp) {
                grid.getItems().add(((FieldAp) item).buildRuntimeControl());
            }
        }
        return grid;
    }

    /** The grid with its columns, one per entry field control, in item order. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("showSeq", showSeq);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            if (item instanceof EntryFieldAp) {
                columns.addAll(((EntryFieldAp) item).getColumns());
            }
        }
        map.put("columns", columns);
        return map;
    }
}
