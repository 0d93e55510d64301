package kd.fi.pa.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Forms;
import kd.bos.mvc.base.BaseView;

/** The user's workbooks in the Excel jobs: a downloaded file read as text rows, a template filled in and uploaded. */
final class Workbooks {

    private Workbooks() {
    }

    /** The first sheet of a downloaded workbook, a cell's shown text per column ("" for an empty cell). */
    static List<List<String>> read(String url) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        // Both the workbook and the cached stream are closed when reading ends.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); Workbook wb = new XSSFWorkbook(in)) {
            DataFormatter format = new DataFormatter();
            // The sheet iterator visits only rows that exist in the file, so a blank row leaves no
            // entry.
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell index, or -1 for a row without cells,
                // giving an empty list. Gaps before the last cell come out as "".
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(cell == null ? "" : format.formatCellValue(cell));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    /** The template's four heading rows with the user's data rows under them, as an .xlsx file. */
    static byte[] fill(List<List<String>> template, List<List<String>> rows) throws IOException {
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("sheet1");
            // The template needs at least four rows or subList throws; any rows after the fourth
            // are dropped. The copy leaves the template list unchanged.
            List<List<String>> lines = new ArrayList<>(template.subList(0, 4));
            lines.addAll(rows);
            for (int r = 0; r < lines.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < lines.get(r).size(); c++) {
                    // Every cell, numbers included, is written as a string cell.
                    row.createCell(c).setCellValue(lines.get(r).get(c));
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** The filled template uploaded in the import dialog's attachment panel, then OK. */
    static void upload(BaseView dialog, List<List<String>> template, List<List<String>> rows) throws IOException {
        // The file goes to the temp file cache; the panel gets its URL, not the bytes.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("rows.xlsx", fill(template, rows), 60);
        ((AttachmentPanel) dialog.getControl("attachmentpanel")).upload("rows.xlsx", url);
        Forms.click(dialog, "btnok");
    }
}
