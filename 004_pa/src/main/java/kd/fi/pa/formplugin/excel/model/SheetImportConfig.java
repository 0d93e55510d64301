package kd.fi.pa.formplugin.excel.model;

/**
 * Layout of the sheet read by an import, matching the template the exporter writes: row 0 the
 * entity, row 1 the tip, row 2 the field numbers (the head that is checked), row 3 the field
 * names, data from row 4. Row indexes are 0-based.
 */
public class SheetImportConfig {

    /**
     * Fixed values with no setters: the first sheet is read.
     */
    private final int sheetIndex = 0;

    /**
     * The third row holds the field numbers that are checked.
     */
    private final int headRowIndex = 2;

    private final int startRowIndex = 4;

    /**
     * 单次导入的最大数据行数; the default matches the rows the template's drop-down lists cover.
     */
    private int dataLimitRows = 10000;

    public int getSheetIndex() {
        return sheetIndex;
    }

    public int getHeadRowIndex() {
        return headRowIndex;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public int getDataLimitRows() {
        return dataLimitRows;
    }

    public void setDataLimitRows(int dataLimitRows) {
        this.dataLimitRows = dataLimitRows;
    }

    /**
     * Sheet row count from which a file is refused: the rows above the data plus one more than the
     * data limit.
     */
    public int getMaxLimitedRow() {
        // Example: 4 + 10000 + 1 = 10005. A 10005-row sheet holds 10001 data rows and is refused;
        // 10004 rows pass.
        return startRowIndex + dataLimitRows + 1;
    }
}
