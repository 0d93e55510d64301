package kd.fi.pa.export.excel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import kd.bos.orm.query.QFilter;

/**
 * The values read from one sheet column, one per data row in row order, with the column they belong to.
 */
public class ColumnData {

    // 列定义
    private ExcelColumn ec;
    // 在sheet中的列号
    private int cellIndex;
    // 各数据行的值
    private List<Object> dataList;

    public ExcelColumn getEc() {
        return ec;
    }

    public void setEc(ExcelColumn ec) {
        this.ec = ec;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public List<Object> getDataList() {
        return dataList;
    }

    public void setDataList(List<Object> dataList) {
        this.dataList = dataList;
    }

    /**
     * A filter on the base entity selecting the records whose field matches one of the column's
     * non-empty values; null when the column holds no value.
     */
    public QFilter achieveQFilterInBase() {
        Set<Object> values = new LinkedHashSet<>();
        if (dataList != null) {
            // Only nulls are dropped, so an empty string still counts as a value. Duplicates
            // collapse, and first-seen order is kept.
            dataList.stream().filter(Objects::nonNull).forEach(values::add);
        }
        if (values.isEmpty()) {
            return null;
        }
        // ec must be set. The filter reads the base entity field of the column, e.g. "number" for
        // "dim.number".
        return new QFilter(ec.achieveFieldInBaseEntity(), "in", values);
    }
}
