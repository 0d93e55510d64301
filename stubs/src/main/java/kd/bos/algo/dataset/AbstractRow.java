/* Stand-in for the host class kd.bos.algo.dataset.AbstractRow: a data set row over an array of values
 * laid out by a RowMeta. */
package kd.bos.algo.dataset;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.host.AlgoSupport;

public abstract class AbstractRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    /** The values in RowMeta order (the row's own array). */
    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    /** The value of the named field; null when the row has no such field. */
    @Override
    public Object get(String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : values[index];
    }

    @Override
    public String getString(String field) {
        return AlgoSupport.toStr(get(field));
    }

    @Override
    public Long getLong(int index) {
        return AlgoSupport.toLong(get(index));
    }

    @Override
    public Long getLong(String field) {
        return AlgoSupport.toLong(get(field));
    }

    @Override
    public Integer getInteger(String field) {
        return AlgoSupport.toInteger(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return AlgoSupport.toBigDecimal(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return AlgoSupport.toBigDecimal(get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
