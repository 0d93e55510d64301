/*
 * Reads sheet rows through EasyExcel's event callbacks, where each row arrives as a map from
 * column index to cell text, and passes them to two callbacks supplied by the caller. The header
 * callback receives the head row whose index equals the configured head row index. The row
 * callback receives the row index and the map for rows at or after the configured start row. When
 * head row 0 arrives, the listener checks the sheet's approximate row count and stops the read
 * with a business exception if that count is too large.
 */
package kd.fi.pa.formplugin.excel;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.read.metadata.holder.ReadRowHolder;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.pa.formplugin.excel.model.SheetImportConfig;

/**
 * excel监听
 */
public class ExcelReadListener extends AnalysisEventListener<Map<Integer, String>> {
    /**
     * Supplies the head row index, the start row index and the two row limits, and is read on
     * every callback.
     */
    private final SheetImportConfig sheetImportConfig;
    private final Consumer<Map<Integer, String>> headHandler;
    private final BiConsumer<Integer, Map<Integer, String>> rowHandler;

    public ExcelReadListener(SheetImportConfig sheetImportConfig, Consumer<Map<Integer, String>> headHandler, BiConsumer<Integer, Map<Integer, String>> rowHandler) {
        this.sheetImportConfig = sheetImportConfig;
        this.headHandler = headHandler;
        this.rowHandler = rowHandler;
    }

    /**
     * 正常数据行
     *
     * @param row
     * @param context
     */
    @Override
    public void invoke(Map<Integer, String> row, AnalysisContext context) {
        ReadRowHolder curRowHolder = context.readRowHolder();
        Integer curRowIndex = curRowHolder.getRowIndex();
        // Rows below the configured start row are dropped, and a null row handler turns every row
        // into a no-op.
        if (curRowIndex >= sheetImportConfig.getStartRowIndex() && rowHandler != null) {
            rowHandler.accept(curRowIndex, row);
        }
    }

    /**
     * 表头
     *
     * @param headMap
     * @param context
     */
    @Override
    public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
        ReadRowHolder curRowHolder = context.readRowHolder();
        Integer curRowIndex = curRowHolder.getRowIndex();
        //校验数据行数
        if (curRowIndex == 0) {
            //获取文件行数
            Integer totalRowNumber = context.readSheetHolder().getApproximateTotalRowNumber();
            int maxLimitedRow = sheetImportConfig.getMaxLimitedRow();
            int dataLimitRows = sheetImportConfig.getDataLimitRows();
            // The check runs only once, on head row 0, against an approximate count from the sheet
            // holder. Reaching maxLimitedRow aborts the whole read, and the message shows
            // dataLimitRows.
            if (totalRowNumber >= maxLimitedRow) {
                throw new KDBizException(String.format(ResManager.loadKDString("单次上传最大数量不能超过%s条。", "ExcelReadListener_0", "fi-pa-formplugin", new Object[0]), dataLimitRows));
            }
        }
        if (curRowIndex == sheetImportConfig.getHeadRowIndex() && headHandler != null) {
            headHandler.accept(headMap);
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {

    }
}
