package kd.fi.pa.dto;

import java.util.Map;

/**
 * The adjust bill's editable grid as stored in "adjustjson_tag" (a JSON list of these). Each
 * column meta holds the field name at index 1; data holds one array per row in column order;
 * dataStyle maps "column,row" to a colour marking source (gray), modified (orange) and new (red)
 * rows; supSonMap maps a row to the row it was derived from.
 */
public class PADynamicEntryDTO {

    // 列元数据
    private String[][] columns;
    // 行数据
    private Object[][] data;
    // 单元格样式（颜色）
    private Map<String, String> dataStyle;
    // 子行 -> 父行
    private Map<Integer, Integer> supSonMap;

    public String[][] getColumns() {
        return columns;
    }

    public void setColumns(String[][] columns) {
        this.columns = columns;
    }

    /**
     * Holds one array per row in column order, so data[r][c] belongs to columns[c].
     */
    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }

    /**
     * Keys are "column,row", so column 2 of row 5 is "2,5".
     */
    public Map<String, String> getDataStyle() {
        return dataStyle;
    }

    public void setDataStyle(Map<String, String> dataStyle) {
        this.dataStyle = dataStyle;
    }

    /**
     * The key is the derived row and the value the row it came from. A row absent from the map has
     * no source row.
     */
    public Map<Integer, Integer> getSupSonMap() {
        return supSonMap;
    }

    public void setSupSonMap(Map<Integer, Integer> supSonMap) {
        this.supSonMap = supSonMap;
    }
}
