/* Stand-in for the host class kd.bos.algo.RowMeta: the ordered fields of a data set row. Names are
 * matched exactly first, then ignoring case. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    /** The index of the named field; throws when it is missing. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the named field, or -1 when it is missing and failIfMissing is false. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("field " + name + " not found in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(String name, boolean failIfMissing) {
        int index = getFieldIndex(name, failIfMissing);
        return index < 0 ? null : fields[index];
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
