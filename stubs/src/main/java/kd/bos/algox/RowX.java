/* Stand-in for the host class kd.bos.algox.RowX: one row of an AlgoX data set, its values by index. */
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.host.AlgoSupport;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    /** A row of count null values. */
    public RowX(int count) {
        this.values = new Object[count];
    }

    /** A row over the given array (not copied). */
    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return AlgoSupport.toStr(values[index]);
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
