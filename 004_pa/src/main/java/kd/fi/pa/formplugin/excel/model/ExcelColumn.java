package kd.fi.pa.formplugin.excel.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One imported column: the model field it fills, its place in the sheet and how its text is
 * converted.
 */
public class ExcelColumn {

    /**
     * How a cell's text is read.
     */
    public enum ColumnType {
        TEXT, BASE_DATA, ASSISTANT_DATA, ENUM, DATE, DATE_TIME, DECIMAL
    }

    /**
     * 字段标识
     */
    private String number;

    /**
     * 字段名称
     */
    private String name;

    /**
     * Excel 中的列号，从0开始
     */
    private int colIndex;

    private ColumnType columnType = ColumnType.TEXT;

    private boolean mustInput;

    /**
     * 枚举值 -> 枚举名称
     */
    private LinkedHashMap<String, String> comboMap;

    private BigDecimal max;

    private BigDecimal min;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public LinkedHashMap<String, String> getComboMap() {
        return comboMap;
    }

    public void setComboMap(LinkedHashMap<String, String> comboMap) {
        this.comboMap = comboMap;
    }

    /**
     * 枚举名称 -> 枚举值，null when the column has no combo items. A name used twice keeps the
     * first value.
     */
    public Map<String, String> getComboInvertMap() {
        if (comboMap == null) {
            return null;
        }
        Map<String, String> invert = new LinkedHashMap<>(comboMap.size());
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
