/* Stand-in for the host class kd.bos.mvc.export.ExcelWriter: the base of Excel exports on a POI streaming workbook. */
package kd.bos.mvc.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelWriter {

    protected SXSSFWorkbook wb;

    /** Writes the workbook to the temp file cache and returns its URL. */
    protected String flush(String fileName, int timeoutSeconds) {
        try (java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            wb.write(out);
            wb.dispose();
            return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(fileName, out.toByteArray(), timeoutSeconds);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The row of a sheet at an index (made when missing). */
    protected SXSSFRow getRow(SXSSFSheet sheet, int index) {
        SXSSFRow row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }

    /** The cell of a row at a column (made when missing), with a style. */
    protected SXSSFCell createCell(SXSSFWorkbook workbook, SXSSFRow row, int col, CellStyle style) {
        SXSSFCell cell = row.getCell(col) != null ? row.getCell(col) : row.createCell(col);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }
}
