package kd.fi.pa.formplugin.excel.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One imported column: the model field it fills, its place in the sheet and how its text is
 * converted. Number, name, mustInput and comboMap are the export column's.
 */
public class ExcelColumn extends kd.fi.pa.export.excel.ExcelColumn {

    /**
     * How a cell's text is read.
     */
    public enum ColumnType {
        /**
         * The type decides how a cell's text is converted.
         */
        TEXT, BASE_DATA, ASSISTANT_DATA, ENUM, DATE, DATE_TIME, DECIMAL
    }

    /**
     * Excel 中的列号，从0开始
     */
    private int colIndex;

    /**
     * Columns are read as text unless a type is set.
     */
    private ColumnType columnType = ColumnType.TEXT;

    private BigDecimal max;

    private BigDecimal min;

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    public void setColumnType(ColumnType columnType) {
        this.columnType = columnType;
    }

    /**
     * 枚举名称 -> 枚举值，null when the column has no combo items. A name used twice keeps the
     * first value.
     */
    public Map<String, String> getComboInvertMap() {
        // getComboMap maps combo value to item name.
        LinkedHashMap<String, String> comboMap = getComboMap();
        if (comboMap == null) {
            return null;
        }
        // A LinkedHashMap keeps the combo item order.
        Map<String, String> invert = new LinkedHashMap<>(comboMap.size());
        // Example: {"A":"Yes","B":"Yes"} gives {"Yes":"A"}.
        comboMap.forEach((value, itemName) -> invert.putIfAbsent(itemName, value));
        return invert;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }
}
