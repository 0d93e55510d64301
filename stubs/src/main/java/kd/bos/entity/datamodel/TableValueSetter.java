/* Stand-in for the host class kd.bos.entity.datamodel.TableValueSetter: values of new entry rows, field by field. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    public void addField(String field, Object... values) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        for (Object v : values) {
            addRow(field, v);
        }
    }

    private void addRow(String field, Object v) {
        int i = 0;
        while (i < rows.size() && rows.get(i).containsKey(field)) {
            i++;
        }
        if (i == rows.size()) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(i).put(field, v);
    }

    /** Adds one row with a value per field, in field order. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public Object get(String field, int row) {
        return rows.get(row).get(field);
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
