/*
 * Reads one sheet of the uploaded file with EasyExcel and converts each row, cell by cell,
 * according to the column definitions in the shared import context. read passes the header to the
 * context's head handler, which sets the columns, and passes each row to readRowData. readRowData
 * converts dates, decimals and enum text, records errors per row, and collects base-data codes for
 * a later lookup. The converted rows and errors stay in the context, where ExcelImportHelper picks
 * them up.
 */
package kd.fi.pa.formplugin.excel;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.read.metadata.ReadSheet;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;
import kd.fi.pa.formplugin.excel.model.ExcelImportResult;
import kd.fi.pa.formplugin.excel.model.SheetImportConfig;

import org.apache.commons.lang3.StringUtils;

public class ExcelImporter {
    private static final Log log = LogFactory.getLog(ExcelImporter.class);
    private final ExcelImportContext importContext;
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm:ss");
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public ExcelImporter(ExcelImportContext importContext) {
        this.importContext = importContext;
    }

    public void read() {
        // readRowData reads the column list that readHead stores in the context.
        doRead(this::readHead, this::readRowData);
    }

    private void doRead(Consumer<Map<Integer, String>> headHandler, BiConsumer<Integer, Map<Integer, String>> rowHandler) {
        SheetImportConfig sheetConfig = importContext.getSheetConfig();
        int sheetIndex = sheetConfig.getSheetIndex();
        ExcelReadListener readListener = new ExcelReadListener(importContext.getSheetConfig(), headHandler, rowHandler);

        // EasyExcel takes a count of header rows, hence index plus one: headRowIndex 0 means one
        // header row, with data starting on the second row.
        ReadSheet readSheet = EasyExcelFactory.readSheet(sheetIndex)
                .registerReadListener(readListener)
                .headRowNumber(sheetConfig.getHeadRowIndex() + 1)
                .build();

        // The stream comes from the temp file cache or the attachment service, and
        // try-with-resources closes it.
        try (InputStream inputStream = getInputStream(importContext.getImportFile())) {
            ExcelReader excelReader = EasyExcelFactory.read(inputStream).excelType(importContext.getExcelTypeEnum()).build();
            // finish runs even when reading throws, so the reader is released before the stream
            // closes.
            try {
                excelReader.read(readSheet);
            } finally {
                excelReader.finish();
            }
        } catch (IOException e) {
            // I/O failures are logged and rethrown unchecked, which ends the import.
            log.error("[ExcelImport：read file failed]" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Temporary uploads and stored attachments live in different services; isTemp chooses which
     * one the URL is looked up in.
     */
    private InputStream getInputStream(ImportFile importFile) {
        if (importFile.isTemp()) {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            return tempFileCache.getInputStream(importFile.getUrl());
        } else {
            FileService service = FileServiceFactory.getAttachmentFileService();
            return service.getInputStream(importFile.getUrl());
        }
    }

    private void readHead(Map<Integer, String> head) {
        // The context's head handler builds the columns from the header map and checks them.
        List<ExcelColumn> columns = importContext.getHeadHandler().apply(head);
        importContext.setExcelColumns(columns);
    }

    /**
     * Adds exactly one entry per column to the converted row, even on error, so positions stay
     * aligned with the column list that checkBaseData walks.
     */
    private void readRowData(int rowIndex, Map<Integer, String> row) {
        List<ExcelColumn> excelColumns = importContext.getExcelColumns();
        ExcelImportResult importResult = importContext.getImportResult();
        List<Object> convertedRow = new ArrayList<>();

        for (ExcelColumn ec : excelColumns) {
            // 获取Excel中的值
            int colIndex = ec.getColIndex();
            // A cell missing from the map reads as null and is treated the same as an empty
            // string.
            String value = row.get(colIndex);
            boolean mustInput = ec.isMustInput();
            ExcelColumn.ColumnType columnType = ec.getColumnType();
            Object object = value;

            // Base-data and assistant columns are skipped here; checkBaseData reports empty
            // required codes after the lookup.
            if (mustInput && StringUtils.isEmpty(value) && columnType != ExcelColumn.ColumnType.BASE_DATA && columnType != ExcelColumn.ColumnType.ASSISTANT_DATA) {
                String error = String.format(ResManager.loadKDString("%s不能为空", "ExcelImporter_0", "fi-pa-formplugin"), ec.getName());
                importResult.addError(rowIndex, error);
                convertedRow.add(object);
                continue;
            }

            try {
                switch (columnType) {
                    // The raw code stays in the cell and is collected for one batch lookup per
                    // column.
                    case BASE_DATA:
                    case ASSISTANT_DATA:
                        // 收集基础资料编码稍后统一进行校验
                        importContext.addBaseDataNumber(ec.getNumber(), value);
                        break;
                    // An empty value becomes null; a bad format throws DateTimeParseException,
                    // which the catch below reports.
                    case DATE_TIME:
                        // 转换日期值
                        object = parseDateTime(value);
                        break;
                    case DATE:
                        object = parseDate(value);
                        break;
                    case DECIMAL:
                        if (!StringUtils.isEmpty(value)) {
                            // Thousands separators are stripped, so "1,234.50" becomes 1234.50; a
                            // non-number throws NumberFormatException, which is an
                            // IllegalArgumentException, and lands in the catch.
                            BigDecimal b = new BigDecimal(value.replace(",", ""));
                            // An out-of-range value records an error and breaks, leaving the raw
                            // string in the cell.
                            if (ec.getMin() != null && b.compareTo(ec.getMin()) < 0) {
                                String error = String.format(ResManager.loadKDString("%s列值不合法，超出数值范围[1,20]", "ExcelImporter_5", "fi-pa-formplugin"), ec.getName());
                                importResult.addError(rowIndex, error);
                                break;
                            }
                            if (ec.getMax() != null && b.compareTo(ec.getMax()) > 0) {
                                String error = String.format(ResManager.loadKDString("%s列值不合法，超出数值范围[1,20]", "ExcelImporter_5", "fi-pa-formplugin"), ec.getName());
                                importResult.addError(rowIndex, error);
                                break;
                            }
                            object = b;
                        } else {
                            // An empty decimal becomes null rather than an empty string.
                            object = null;
                        }
                        break;
                    case ENUM:
                        if (!StringUtils.isEmpty(value)) {
                            LinkedHashMap<String, String> comboMap = ec.getComboMap();
                            // Without a combo map, the raw text is kept unchanged.
                            if (comboMap == null) {
                                break;
                            }
                            Set<Map.Entry<String, String>> itemSet = comboMap.entrySet();
                            boolean matcher = false;
                            // Matches on display text; the first item with that text supplies the
                            // stored value.
                            for (Map.Entry<String, String> comboItem : itemSet) {
                                if (comboItem.getValue().equals(value)) {
                                    matcher = true;
                                    // 使用枚举值存储数据
                                    object = comboItem.getKey();
                                    break;
                                }
                            }
                            // Text that matches no item is reported and kept as it is.
                            if (!matcher) {
                                String error = String.format(ResManager.loadKDString("%s列值不合法，超过了枚举范围", "ExcelImporter_2", "fi-pa-formplugin"), ec.getName());
                                importResult.addError(rowIndex, error);
                            }
                        }
                        break;
                    default:
                        break;
                }
                convertedRow.add(object);
            } catch (DateTimeParseException | IllegalArgumentException e) {
                String error = String.format(ResManager.loadKDString("%1$s类型不正确，值: %2$s", "ExcelImporter_3", "fi-pa-formplugin"), ec.getName(), value);
                importResult.addError(rowIndex, error);
                convertedRow.add(null);
            }
        }
        // Rows with errors are added as well; the errors are kept separately in the import result.
        importContext.addRow(convertedRow);
    }

    public static Date parseDate(String value) {
        if (kd.bos.util.StringUtils.isEmpty(value)) {
            return null;
        }
        // Needs exactly yyyy-MM-dd with a two-digit month and day; the date maps to midnight in
        // the JVM default zone.
        LocalDate localDate = LocalDate.parse(value, dateFormatter);
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date parseDateTime(String value) {
        if (kd.bos.util.StringUtils.isEmpty(value)) {
            return null;
        }
        // The hour may have one or two digits, while minutes and seconds need two; the time is
        // read in the JVM default zone, matching formatDate on export.
        LocalDateTime localDateTime = LocalDateTime.parse(value, dateTimeFormatter);
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
