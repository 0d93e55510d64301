package kd.fi.pa.algo;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** 
 * <p>
 * 行数据操作,与AlgoX的RowX相比，Row不可以被更改。
 */
public class RowProcessor {
    private final RowMeta rowMeta;

    public RowProcessor(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }
    // region 更新字段值
    /**
     * 更新字段值，字段不存在时抛出异常
     *
     * @param nameOrAlias 字段名称
     * @param rowData     行数据
     * @param value       更新值
     */
    @SuppressWarnings("unused")
    public void updateValue(String nameOrAlias, Object[] rowData, Object value) {
        this.updateValue(nameOrAlias, rowData, value, true);
    }

    /**
     * 更新字段值
     *
     * @param nameOrAlias 字段名称
     * @param rowData     行数据
     * @param value       更新值
     */
    @SuppressWarnings("unused")
    public void updateValue(String nameOrAlias, Object[] rowData, Object value, boolean throwException) {
        // With throwException false a missing field yields -1 and the write is skipped silently;
        // with true the lookup throws before rowData is touched.
        int index = rowMeta.getFieldIndex(nameOrAlias, throwException);
        if (index != -1) {
            // Writes into the caller's array in place; rowData must be laid out by this
            // processor's rowMeta, not by another meta.
            rowData[index] = value;
        }
    }
    // endregion

    // region 获取字段值
    /**
     * 获取字段值，字段不存在时抛出异常
     *
     * @param nameOrAlias 字段名称
     * @param row         行数据
     * @return 字段值
     */
    @SuppressWarnings("unused")
    public Object getValue(String nameOrAlias, Row row) {
        return this.getValue(nameOrAlias, row, true);
    }


    /**
     * 获取字段值
     *
     * @param nameOrAlias 字段名称
     * @param row         行数据
     * @return 字段值
     */
    @SuppressWarnings("unused")
    public Object getValue(String nameOrAlias, Row row, boolean throwException) {
        // A missing field returns null only when throwException is false, so a null result cannot
        // tell a missing field from a stored null.
        int index = rowMeta.getFieldIndex(nameOrAlias, throwException);
        if (index != -1) {
            return row.get(index);
        } else {
            return null;
        }
    }

    /**
     * 获取字段值，字段不存在时抛出异常
     *
     * @param nameOrAlias 字段名称
     * @param rowData     行数据
     * @return 字段值
     */
    @SuppressWarnings("unused")
    public Object getValue(String nameOrAlias, Object[] rowData) {
        return this.getValue(nameOrAlias, rowData, true);
    }

    /**
     * 获取字段值
     *
     * @param nameOrAlias 字段名称
     * @param rowData     行数据
     * @return 字段值
     */
    @SuppressWarnings("unused")
    public Object getValue(String nameOrAlias, Object[] rowData, boolean throwException) {
        int index = rowMeta.getFieldIndex(nameOrAlias, throwException);
        if (index != -1) {
            return rowData[index];
        } else {
            return null;
        }
    }
    // endregion

    // region 行数据类型转换
    /**
     * 行数据类型转换
     *
     * @param row        行数据
     * @param newRowMeta 新的元数据定义
     * @return 转换后的行数据
     */
    @SuppressWarnings("unused")
    public Object[] createConversion(Row row, RowMeta newRowMeta) {
        // Fields are matched by name only, so the target order follows newRowMeta; names absent
        // from this row's meta become null instead of throwing.
        Field[] fields = newRowMeta.getFields();
        Object[] target = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Lookup is by field name alone; an alias present only in the old meta will not match
            // here.
            target[i] = this.getValue(field.getName(), row, false);
        }
        return target;
    }
    // endregion



}
