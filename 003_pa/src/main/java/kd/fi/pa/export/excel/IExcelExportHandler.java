package kd.fi.pa.export.excel;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * Excel template download, data export and import of one kind of business data.
 */
public interface IExcelExportHandler {

    /**
     * The sheet's columns for the given parameters.
     */
    List<ExcelColumn> buildExcelColumnList(ExportParam param);

    /**
     * An empty template with the title, number and name rows; null when there is no column.
     */
    SXSSFWorkbook buildTemplate(List<ExcelColumn> excelColumnList);

    /**
     * @return the download url of the template
     */
    String downloadTemplate(ExportParam param);

    /**
     * @return the download url of the exported data
     */
    String exportData(ExportParam param);

    /**
     * Reads an uploaded file. The tuple holds a message (or null), the imported data and the
     * errors keyed by data-row index.
     */
    ThreeValueTuple<String, Object, Map<Integer, List<String>>> importData(ImportFile importFile, ExportParam param);
}
