/*
 * Gathers error messages per import row, counting each failing row once, and turns them into a
 * summary tip and one text line per failed row. setTotalRows has to be called before getTipMessage
 * for the total to show.
 */
package kd.fi.pa.formplugin.excel.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

public class ExcelImportResult {

    private int totalRows = 0;

    private int failedRows = 0;

    private final Map<Integer, List<String>> errors = new HashMap<>();

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public int getFailedRows() {
        return failedRows;
    }

    /**
     * 添加错误信息
     *
     * @param rowIndex 行号，从0开始
     */
    public void addError(int rowIndex, String error) {
        // The lambda runs only for a row's first error, so failedRows counts rows, not messages;
        // two errors on row 3 raise it by one.
        List<String> list = errors.computeIfAbsent(rowIndex, (k) -> {
            // 失败行数加一
            failedRows++;
            return new ArrayList<>();
        });
        list.add(error);
    }

    public String getTipMessage() {
        // Any failed row gives the failure message with total and failed counts; otherwise the
        // success message shows only the total.
        if (failedRows > 0) {
            return String.format(ResManager.loadKDString("文件导入失败：共%1$s条，不合规%2$s条", "ExcelImportResult_0", "fi-pa-formplugin", new Object[0]),
                    totalRows, failedRows
            );
        }
        return String.format(ResManager.loadKDString("文件导入成功：共%s条", "ExcelImportResult_1", "fi-pa-formplugin", new Object[0]), totalRows);
    }

    public List<String> getFlatErrors() {
        // Each row yields prefix + ": " + its messages joined by "; "; key 2 shows as row 3. Rows
        // come out in HashMap order, which is not guaranteed to be by row.
        return errors.entrySet().stream()
                // 行号从0开始，显示时加一
                .map((entry) -> errorPrefix(entry.getKey()) + entry.getValue().stream().collect(Collectors.joining("; ", ": ", "")))
                .collect(Collectors.toList());
    }

    private String errorPrefix(int rowNumber) {
        return String.format(ResManager.loadKDString("第%s行", "ExcelImportResult_2", "fi-pa-formplugin", new Object[0]), rowNumber + 1);
    }
}
