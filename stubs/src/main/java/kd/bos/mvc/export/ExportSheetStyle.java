/* Stand-in for the host class kd.bos.mvc.export.ExportSheetStyle: the cell styles of an export (titles, text, numbers, dates). */
package kd.bos.mvc.export;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {

    private final Workbook wb;
    private final Map<String, CellStyle> styles = new HashMap<>();

    public ExportSheetStyle(Workbook wb, Object options) {
        this.wb = wb;
    }

    private CellStyle style(String key, boolean bold, IndexedColors fontColor, IndexedColors fill, String format) {
        return styles.computeIfAbsent(key, k -> {
            CellStyle s = wb.createCellStyle();
            Font f = wb.createFont();
            f.setBold(bold);
            if (fontColor != null) {
                f.setColor(fontColor.getIndex());
            }
            s.setFont(f);
            if (fill != null) {
                s.setFillForegroundColor(fill.getIndex());
                s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            if (format != null) {
                s.setDataFormat(wb.createDataFormat().getFormat(format));
            }
            return s;
        });
    }

    public CellStyle getTitleStyle() {
        return style("title", true, null, IndexedColors.GREY_25_PERCENT, null);
    }

    public CellStyle getTitleStyle(String kind) {
        return getTitleStyle();
    }

    public CellStyle getTitleMustInputStyle() {
        return style("titleMust", true, IndexedColors.RED, IndexedColors.GREY_25_PERCENT, null);
    }

    public CellStyle getTextStyle() {
        return style("text", false, null, null, "@");
    }

    public CellStyle getTextHighLightStyle() {
        return style("textHigh", false, IndexedColors.RED, null, "@");
    }

    public CellStyle getDateStyle() {
        return style("date", false, null, null, "yyyy-mm-dd");
    }

    public CellStyle getDatetimeStyle() {
        return style("datetime", false, null, null, "yyyy-mm-dd hh:mm:ss");
    }

    /** A number style with the precision given as {"scale": n}. */
    public CellStyle getDecimalStyle(Workbook workbook, Map<String, Object> format) {
        Object scale = format == null ? null : format.get("scale");
        int n = scale == null ? 2 : Integer.parseInt(scale.toString());
        StringBuilder f = new StringBuilder("0");
        if (n > 0) {
            f.append('.');
            for (int i = 0; i < n; i++) {
                f.append('0');
            }
        }
        return style("decimal" + n, false, null, null, f.toString());
    }
}
