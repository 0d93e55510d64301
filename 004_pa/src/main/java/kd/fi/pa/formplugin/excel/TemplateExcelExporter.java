/*
 * Builds an Excel import template with POI's streaming workbook: one visible data sheet plus
 * hidden sheets that hold the entity label and the dropdown option lists. The template path writes
 * four header rows (entity label, input tips, field codes, field names). The whole-bill path
 * writes document head values with a field-name row below them. Both paths then append data rows
 * and call the inherited flush with the file name. Field metadata comes from ExportWriterFormat,
 * whose split columns turn one field into several. The current sheet, header rows and column
 * cursors are fields set while headers are written, so writeData must follow write or
 * writeWholeBillsData.
 */
package kd.fi.pa.formplugin.excel;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.fi.pa.formplugin.dataadjust.PADataAdjustHelper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Implements Closeable so try-with-resources can release the streaming workbook. The hidden-sheet
 * cursors itemCol and baseDataCol are never reset, so repeated header writes on one instance keep
 * moving to new columns.
 */
public class TemplateExcelExporter extends ExcelWriter implements Closeable {
    private static final Log log = LogFactory.getLog(TemplateExcelExporter.class);
    /**
     * Root entry format: its fields become the main columns and its next list holds sub-entries
     * written after them; its col is reset to 0 before each header pass.
     */
    private final ExportWriterFormat format;
    private final String fileName;
    /**
     * Styles created once in init against wb; createColStyle builds its own ExportSheetStyle for
     * each column instead of using this one.
     */
    private ExportSheetStyle sheetStyle;
    /**
     * Maps each entry format to its data sheet; init puts only the root format with sheet1, so the
     * loops over this map run once.
     */
    private final Map<ExportWriterFormat, SXSSFSheet> entrySheetMap = new HashMap<>();
    /**
     * Data sheet being written; set by write or writeWholeBillsData and then read by writeData,
     * createColStyle and the dropdown bindings.
     */
    private SXSSFSheet sheet;
    /**
     * Hidden sheet with one column per combo field: row 0 holds 'entity # field' and the rows
     * below hold the option names.
     */
    private SXSSFSheet itemsSheet;
    /**
     * Hidden sheet with one column per base-data column: row 0 holds the column code and the rows
     * below hold its InputValues.
     */
    private SXSSFSheet baseDataSheet;
    /**
     * Hidden sheet whose row 0 holds the root entity label 'displayName # name'.
     */
    private SXSSFSheet tableSheet;
    private SXSSFRow tableRow;

    /** 整单-表头信息 */
    private List<SXSSFRow> headInfoRow;

    /** 实体行 */
    private SXSSFRow entityRow;

    /** 录入要求行 */
    private SXSSFRow tipRow;

    /** 属性编码行 */
    private SXSSFRow numberRow;

    /**
     * 属性名称行
     */
    private SXSSFRow nameRow;

    /** 下拉导入sheet起始列 */
    private int itemCol = 0;

    /**
     * Next free column in baseDataSheet, advanced after each base-data dropdown is written.
     */
    private int baseDataCol = 0;

    /** 列游标 */
    private int colNum;

    /**
     * Column letters indexed 0 to 25, used by getColumnLabel.
     */
    private static final String[] sources = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Key in a property map whose value is a type string such as 'date' or 'basedata', or a
     * String[] of combo options.
     */
    private final String InputType = "InputType";
    /**
     * Sheet names reused inside validation formulas, so they must stay usable there without
     * quoting.
     */
    private final String DROPDOWNITEMSSHEET = "dropdown_items_sheet";
    private final String BASEDATAITEMSSHEET = "basedata_items_sheet";

    /**
     * Keys of the per-column maps built by rebuildFieldNames; displayname and ismustinput drive
     * the name row.
     */
    private static final String ENTITY_IS_MUST_INPUT = "ismustinput";
    private static final String ENTITY_PROP_NAME = "propName";
    /** 别名 */
    private static final String ENTITY_DISPLAY_NAME = "displayname";
    /** Tip描述 */
    private static final String ENTITY_TEMP_LATEDESCKEY = "EntityDescription";

    /**
     * init runs here, so the workbook and its four sheets exist once the constructor returns.
     */
    public TemplateExcelExporter(ExportWriterFormat format, String fileName) {
        this.format = format;
        this.fileName = fileName;
        init();
    }
    /**
     * Creation order fixes tab order: sheet1 is created first, so it is index 0 and the only
     * visible sheet; the table, dropdown and base-data sheets follow and are hidden.
     */
    private void init() {
        // 内存中保留 5000 条数据，以免内存溢出，其余写入硬盘tmp文件
        wb = new SXSSFWorkbook(5000);
        // Compressed temp files trade CPU for disk space when rows beyond the 5000-row window are
        // flushed.
        wb.setCompressTempFiles(true);
        // 创建各类样式
        createSheetStyle();
        // 加载数据sheet
        createDataSheet(format);
        // 创建table映射
        createTableSheet();
        // 创建隐藏下拉列表
        createItemSheet();
        // 创建隐藏基础资料
        createBaseDataSheet();
        // 创建表名称那一行
        tableRow = getOrCreateRowIfAbsent(tableSheet, 0);
    }

    private void createDataSheet(ExportWriterFormat entryFormat) {
        // Only one data sheet is ever created, named sheet1 and keyed by the root format.
        entrySheetMap.put(entryFormat, wb.createSheet("sheet1"));
    }

    private void createItemSheet() {
        // 创建隐藏下拉列表导入sheet页
        itemsSheet = wb.createSheet(DROPDOWNITEMSSHEET);
        // 不限制内存中访问的最大行数
        itemsSheet.setRandomAccessWindowSize(-1);
        // The unlimited window is needed because each new combo field writes a new column into
        // rows 0..n that already exist; with a finite window those rows could already be flushed
        // and no longer reachable. Hidden sheets still serve as list sources for the data sheet's
        // validations.
        wb.setSheetHidden(wb.getSheetIndex(itemsSheet), true);
    }

    private void createBaseDataSheet() {
        baseDataSheet = wb.createSheet(BASEDATAITEMSSHEET);
        // 不限制内存中访问的最大行数
        baseDataSheet.setRandomAccessWindowSize(-1);
        // Same reasoning as the dropdown sheet: later base-data columns reuse rows written for
        // earlier ones.
        wb.setSheetHidden(wb.getSheetIndex(baseDataSheet), true);
    }

    private void createTableSheet() {
        tableSheet = wb.createSheet("table");
        // 不限制内存中访问的最大行数
        tableSheet.setRandomAccessWindowSize(-1);
        wb.setSheetHidden(wb.getSheetIndex(tableSheet), true);
    }

    private void createSheetStyle() {
        sheetStyle = new ExportSheetStyle(wb, null);
    }

    private SXSSFRow getOrCreateRowIfAbsent(SXSSFSheet sheet, int rowIndex) {
        // 1048576 is the xlsx row limit, so index 1048575 is the last allowed row; larger indexes
        // fail with a localized business error before POI is reached.
        if (rowIndex >= 1048576) {
            String errosMsg = ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行。",
                    "TemplateExcelExporter_0", "fi-pa-formplugin", new Object[0]);
            throw new KDBizException(String.format(errosMsg, 1048576));
        }
        // Reusing an existing row keeps cells already in it, e.g. the header rows revisited for
        // each sub-entry format.
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    public String export(List<List<Object>> data) {
        // Template path: the header takes rows 0-3, so writeData starts at row 4, the first row
        // the dropdown validations cover.
        write();
        writeData(data);
        return flush(fileName, 200);
    }

    /**
     * 整单引入 模板导出
     */
    public String exportWholeBillsData(IFormView view, List<List<Object>> data) {
        // Whole-bill path: head values take rows 0..n-1, row n stays blank and names sit on row
        // n+1, so data starts at row n+2; no field-code row or dropdowns are written here.
        writeWholeBillsData(view);
        writeData(data);
        return flush(fileName, 200);
    }

    public void writeWholeBillsData(IFormView view) {
        final List<String> billHeadValues = extractBillHeadInfo(view);
        final int size = billHeadValues.size();
        for (Map.Entry<ExportWriterFormat, SXSSFSheet> entryFormatEntry : entrySheetMap.entrySet()) {
            // Both cursors are reset so this sheet's columns start at 0.
            colNum = 0;
            format.col = 0;
            sheet = entryFormatEntry.getValue();
            // One row per head value: if seven values come back, rows 0-6 hold them and the name
            // row is 8.
            headInfoRow = IntStream.iterate(0, seed -> seed + 1)
                    .limit(size).mapToObj(seed -> getOrCreateRowIfAbsent(sheet, seed)).collect(Collectors.toList());
            // 属性名称行
            nameRow =  getOrCreateRowIfAbsent(sheet, size + 1);;
            writeBillHeadInfo(billHeadValues);
        }
        // The root entity label is written once, after the loop, to the hidden table sheet.
        writeTableName();
    }

    /*-------------------------------表头采用动态布局画create Head info...开始----------------------begin--------------------*/
    /**
     * 提取单据头基本信息，作用于整单引入
     */
    public List<String> extractBillHeadInfo(IFormView view) {
        final List<String> headFields = Arrays.asList("adjustdesc", "billno", "analysissystem", "analysismodel",
                "createorg", "period", "dataadjusttype");
        final IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        Map<String, IDataEntityProperty> fields = model.getDataEntityType().getFields();
        // fields::get yields null for a key the entity type lacks, and that null stays in the list
        // handed to the helper.
        List<IDataEntityProperty> fieldsDt = headFields.stream().map(fields::get).collect(Collectors.toList());
        return PADataAdjustHelper.BuildHeadFieldExportData(fieldsDt, dataEntity);
    }

    /**
     * 表头导出
     */
    private void writeBillHeadInfo(List<String> billHeadValues) {
        /* 1、创建表头信息 */
        writeHeadValue(new ExportWriterFormat(), billHeadValues);
        /* 2、表头名称 */
        writePropertyNameWholeBill();
    }

    /**
     * 把表头信息画到Excel中
     */
    private void writeHeadValue(ExportWriterFormat format, List<String> values) {
        // Column is the format's col only for a format without sub-entries; otherwise 0.
        int col = 0;
        if (format.next.isEmpty()) {
            col = format.col;
        }
        // The comparator never returns 0, so among equally long values any one may win; only its
        // length matters, for the width. values must not be empty, since get() on an empty result
        // throws NoSuchElementException.
        String maxValue = values.stream().max((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return 1;
            }
            return -1;
        }).get();
        for (int i = 0; i < values.size(); i++) {
            final String value = values.get(i);
            SXSSFRow row = headInfoRow.get(i);
            CellStyle cellStyle;
            // The first value (row 0) is the title and gets a new bold 18-point style; the rest
            // use the shared text style.
            if (i == 0) {
                cellStyle = wb.createCellStyle();
                Font font = wb.createFont();
                font.setBold(true);
                font.setFontHeightInPoints((short) 18);
                cellStyle.setFont(font);
            } else {
                cellStyle = sheetStyle.getTextStyle();
            }
            // Every value goes into the same column, and the width is reset each pass to the same
            // longest-value width.
            row.getSheet().setColumnWidth(col, calcColumnWidth(maxValue, 0, 0));
            SXSSFCell cell = createCell(wb, row, col, cellStyle);
            cell.setCellValue(value);
        }
    }
    /*-------------------------------表头绘画end--------------------------------*/

    /**
     * 1、属性行，支持多单据体
     */
    private void writePropertyNameWholeBill() {
        writeAllCellModel(this::createCellForEntityNameWholeBill);
    }
    /**
     * Writes the whole-bill name row for one format at col+i with a newly created white-font,
     * solid-filled style rather than the title styles of the template path.
     */
    private void createCellForEntityNameWholeBill(ExportWriterFormat exportWriterFormat) {
        int col = 0;
        if (exportWriterFormat.next.isEmpty()) {
            col = exportWriterFormat.col;
        }
        List<String> fieldNumbers = exportWriterFormat.fields;
        List<Map<String, Object>> fieldNames = rebuildFieldNames(exportWriterFormat, fieldNumbers);
        CellStyle cellStyle = wb.createCellStyle();//创建cell样式
        Font font = wb.createFont();
        font.setColor(IndexedColors.WHITE.getIndex());
        cellStyle.setFont(font);
        XSSFColor xssfColor = new XSSFColor();
        xssfColor.setRGB(new byte[]{(byte) (64), (byte) (64), (byte) (64)});
        cellStyle.setFillForegroundColor(xssfColor.getIndexed());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        for (int i = 0; i < fieldNames.size(); i++) {
            Map<String, Object> fieldDetail = fieldNames.get(i);
            String fieldName = String.valueOf(fieldDetail.get(ENTITY_DISPLAY_NAME));
            Boolean mustInput = (Boolean) fieldDetail.get(ENTITY_IS_MUST_INPUT);
            // Must-input columns get a leading '*', e.g. 'Period' becomes '*Period'; for a split
            // field only its first column can carry it.
            fieldName = (mustInput ? "*" : "") + fieldName;
            SXSSFCell cell = createCell(wb, nameRow, i + col, cellStyle);
            cell.setCellValue(fieldName);
        }
    }
    /*------------------------------------------写表头信息-----------------------------结束-------------------*/

    /*------------------------------------------写self表头信息-----------------------------begin-绘制表头-----*/
    /**
     * 动态布局
     */
    public void write() {
        // 遍历每个数据sheet页
        for (Map.Entry<ExportWriterFormat, SXSSFSheet> entryFormatEntry : entrySheetMap.entrySet()) {
            // Resets the running column cursors so the field-code row starts at column 0.
            colNum = 0;
            format.col = 0;
            sheet = entryFormatEntry.getValue();
            // 实体行
            entityRow = getOrCreateRowIfAbsent(sheet, 0);
            // 录入要求行
            tipRow = getOrCreateRowIfAbsent(sheet, 1);
            // 属性编码行
            numberRow = getOrCreateRowIfAbsent(sheet, 2);
            // 属性名称行
            nameRow = getOrCreateRowIfAbsent(sheet, 3);
            // 写表头信息
            writeHead();
        }
        //写表名称
        writeTableName();
    }
    private void writeData(List<List<Object>> data) {
        if(data == null || data.isEmpty()){
            return;
        }
        int rowCount = data.size();
        // Appends after the sheet's last row, so header rows are never overwritten: after write()
        // the last row is 3 and the first data row lands on 4.
        int lastRowNum = sheet.getLastRowNum() + 1;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            List<Object> objects = data.get(rowIndex);
            SXSSFRow dataRow = getRow(sheet, lastRowNum + rowIndex);
            // A cell is created at every position with the title style; values of other types,
            // null included, leave that cell styled but empty.
            for (int i = 0; i < objects.size(); i++) {
                Object object = objects.get(i);
                SXSSFCell cell = createCell(wb, dataRow, i, sheetStyle.getTitleStyle());
                if(object instanceof String){
                    cell.setCellValue((String)object);
                } else if(object instanceof Date){
                    cell.setCellValue((Date)object);
                } else if(object instanceof BigDecimal){
                    // BigDecimal is stored as a double, the numeric type xlsx cells hold.
                    cell.setCellValue(((BigDecimal)object).doubleValue());
                } else if(object instanceof Integer){
                    cell.setCellValue((Integer)object);
                } else if(object instanceof Long){
                    cell.setCellValue((Long)object);
                }
            }
        }
    }

    // ================================写模版=====start=============
    /**
     * 背景：Excel的sheet页展示逻辑：1行，实体动态字段本地化
     * 2行，录入要求；3行，属性编码；4行，属性名称
     * 其中 包括子实体
     * 1、写实体行
     * 2、写录入要求行
     * 3、写属性编码行
     * 4、写属性名称行
     */
    private void writeHead() {
        // 实体行
        writeEntityRow();
        // 录入提示
        writeTipRow();
        // 属性编号
        writePropertyNumber();
        // 属性名称
        writePropertyName();
    }
    /**
     * Calls the consumer on the root format, then on each direct sub-entry in next order;
     * sub-entries of sub-entries are not visited.
     */
    private void writeAllCellModel(Consumer<ExportWriterFormat> consumer){
        consumer.accept(format);
        for (ExportWriterFormat subEntryFormat : format.next) {
            consumer.accept(subEntryFormat);
        }
    }

    /**
     * Only the root format's label goes to the table sheet; sub-entries are not listed there.
     */
    private void writeTableName(){
        createCellForTableNameHead(format);
    }

    private void writeEntityRow() {
        writeAllCellModel(this::createCellForHead);
    }
    private void createCellForHead(ExportWriterFormat format) {
        writeEntityOrName(format, entityRow);
    }

    /**
     * Shared by the entity row and the table-sheet row. It writes 'displayName # name', e.g.
     * 'Adjust # pa_adjust', at col, which is format.col for a format without sub-entries and 0
     * otherwise. A displayName starting with '*' selects the highlight style, and a null one
     * prints as 'null'.
     */
    private void writeEntityOrName(ExportWriterFormat format, SXSSFRow row) {
        int col = 0;
        if (format.next.isEmpty()) {
            // 主实体
            col = format.col;
        }
        CellStyle cellStyle = (format.displayName!=null&&format.displayName.startsWith("*"))?
                sheetStyle.getTextHighLightStyle():sheetStyle.getTextStyle();
        row.getSheet().setColumnWidth(col, calcColumnWidth(format.displayName + " # " + format.name, 0, 0));
        SXSSFCell cell = createCell(wb, row, col, cellStyle);
        cell.setCellValue(format.displayName + " # " + format.name);
    }

    private void createCellForTableNameHead(ExportWriterFormat format) {
        writeEntityOrName(format, tableRow);
    }

    private void writeTipRow() {
        writeAllCellModel(this::createCellForTips);
    }

    /**
     * Writes each field's EntityDescription into the tip row at col+i; the cell at column 0
     * instead gets the full instruction text from buildTip, which also sets the row height and the
     * width of column 0.
     */
    private void createCellForTips(ExportWriterFormat format) {
        int col = 0;
        if (format.next.isEmpty()) {
            // 主实体
            col = format.col;
        }
        List<String> fieldNumbers = format.fields;
        for (int i = 0; i < fieldNumbers.size(); i++) {
            String fieldNumber = fieldNumbers.get(i);
            // Every code in fields needs a property map here, since property.get is called without
            // a null check.
            Map<String, Object> property = format.properties.get(fieldNumber);
            String entityDesc = (String) property.get(ENTITY_TEMP_LATEDESCKEY);
            // i + col is 0 only for the first field of a format whose col is 0; that cell holds
            // the general instructions instead of the field's own description.
            if (i + col == 0) {
                CellStyle textHighLightStyle = sheetStyle.getTextHighLightStyle();
                textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
                textHighLightStyle.setWrapText(true);
                SXSSFCell cell = createCell(wb, tipRow, 0, textHighLightStyle);
                cell.setCellValue(buildTip(tipRow, entityDesc));
            }else{
                createCell(wb, tipRow, i + col, sheetStyle.getTextStyle()).setCellValue(entityDesc);
            }
        }
    }

    /**
     * 构建提示信息
     * @param entityDesc 实体备注
     */
    private String buildTip(SXSSFRow tipRow, String entityDesc) {
        // Line list: three fixed localized rules; then, if entityDesc is not blank, a separator,
        // the description and a blank line; then two blank lines. That gives 5 lines without a
        // description and 8 with one.
        final StringBuilder strb = new StringBuilder();
        final List<String> tips = new ArrayList<>(8);
        //提取各个提示
        tips.add(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求。",
                "TemplateExcelExporter_1", "fi-pa-formplugin", new Object[0]));
        tips.add(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段。",
                "TemplateExcelExporter_2", "fi-pa-formplugin", new Object[0]));
        tips.add(ResManager.loadKDString("3、引入按全量覆盖，如需保留或更新已有数据，请保留引出的数据行，修改后再次引入。",
                "TemplateExcelExporter_3", "fi-pa-formplugin", new Object[0]));

        if(StringUtils.isNotBlank(entityDesc)) {
            tips.add("-----------");
            tips.add(entityDesc);
            tips.add("");
        }
        tips.add("");
        tips.add("");
        //构建提示内容
        int radit = addTips(strb, tips);
        //计算提示信息最大长度的项
        final Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return 1;
            }
            return -1;
        });
        //设置提示行高度
        tipRow.setHeightInPoints(radit * tipRow.getSheet().getDefaultRowHeightInPoints());
        //设置第一列宽度
        tipRow.getSheet().setColumnWidth(0, calcColumnWidth(maxLengthStr.orElse(""), 0, 0));
        return strb.toString();
    }

    /**
     * 添加提示内容
     */
    private int addTips(StringBuilder strb, List<String> tips){
        // Joins tips with CRLF and removes the trailing one, so 5 tips give 4 separators; the list
        // must be non-empty or delete gets a negative start. Returns the line count used for the
        // row height.
        for(String tip:tips){
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }

    /**
     * Returns a width in POI's 1/256-character units. A positive designatedColWidth wins and is
     * multiplied by 32. Otherwise the width is the larger of 64 × defColWidth and 256 × (GBK byte
     * length + 12), so 'billno' (6 bytes) gives 256 × 18 = 4608, and a Chinese character counts 2
     * bytes. Every caller here passes 0 for both sizes.
     */
    private int calcColumnWidth(String caption, int defColWidth, int designatedColWidth) {
        if (designatedColWidth > 0) {
            return designatedColWidth * 32;
        }
        int colWidth = 0;
        try {
            colWidth = Math.max(256 * defColWidth / 8 * 2, 256 * (caption.getBytes("GBK").length + 12));
        } catch (UnsupportedEncodingException e) {
            log.error(e);
            // Fallback when GBK is unavailable: UTF-8 byte length plus 8 characters.
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }

        // Captions of 188 or more GBK bytes hit the cap, since 256 × (188 + 12) = 51200.
        return Math.min(colWidth, 50 * 1024);
    }

    /**
     * Picks the default style of data column colNum from the property's InputType. A code with no
     * property map falls back to text, and so does any type other than date, datetime and decimal.
     */
    private void createColStyle(ExportWriterFormat format, String fieldNumber) {
        // A fresh ExportSheetStyle is created on every call.
        ExportSheetStyle styles = new ExportSheetStyle(wb, null);
        Map<String, Object> property = format.properties.get(fieldNumber);
        if (null != property) {
            Object inputType = property.get(InputType);
            if ("date".equals(inputType)) {
                sheet.setDefaultColumnStyle(this.colNum, styles.getDateStyle());
            } else if ("datetime".equals(inputType)) {
                sheet.setDefaultColumnStyle(this.colNum, styles.getDatetimeStyle());
            } else if ("decimal".equals(inputType)) {
                sheet.setDefaultColumnStyle(this.colNum, styles.getDecimalStyle(wb, (Map<String, Object>) property.get("DecimalFormat")));
            } else {
                sheet.setDefaultColumnStyle(this.colNum, styles.getTextStyle());
            }
        } else {
            sheet.setDefaultColumnStyle(this.colNum, styles.getTextStyle());
        }
    }

    /**
     * 属性编码
     */
    private void writePropertyNumber(){
        writeAllCellModel(this::createCellForEntityNumber);
    }
    /**
     * Writes one code cell per rebuilt column at the shared cursor colNum, and at that column sets
     * the default style, width and any dropdowns, then advances colNum. colNum is not reset
     * between formats, so sub-entry columns continue right after the root's.
     */
    private void createCellForEntityNumber(ExportWriterFormat format) {
        List<String> fieldNumbers = format.fields;
        // 基础资料字段编码，辅助资料字段编码拆分成编码和显示列的编码
        fieldNumbers = rebuildFieldNumbers(format, fieldNumbers);
        // 重组基础资料字段，转成统一的key
        Map<String, Map<String, Object>> baseDataFields = rebuildProperties(format);
        // Base-data lookups use the rebuilt codes, so a column gets a base-data dropdown only when
        // its code equals a 'field.firstImportProp' key from rebuildProperties.
        for (String fieldNumber : fieldNumbers) {
            // 属性编码
            SXSSFCell cell = createCell(wb, numberRow, colNum, sheetStyle.getTitleStyle());
            cell.setCellValue(fieldNumber);
            // 设置样式
            createColStyle(format, fieldNumber);
            // 设置宽度
            numberRow.getSheet().setColumnWidth(colNum, calcColumnWidth(fieldNumber, 0, 0));
            //设置下拉
            createCellForItem(format, fieldNumber);
            // 设置基础资料下拉
            createBaseDataForProperty(baseDataFields, fieldNumber);
            // colNum advances only after the dropdown calls, because they bind validations to the
            // current colNum.
            colNum++;
        }
    }

    /**
     * 基础资料字段编码，辅助资料字段编码拆分成编码和显示列的编码，拆成多列
     */
    private List<String> rebuildFieldNumbers(ExportWriterFormat format, List<String> fieldNumbers) {
        // Maps field codes to column codes. A field without a property is dropped. id and pid keep
        // one column with '.' replaced by '_', e.g. 'entry.id' becomes 'entry_id'. basedata, flex,
        // multilang and largetext expand to their flexColumn list, or are dropped when it is
        // empty. Other types pass through unchanged.
        List<String> newFieldNames = new ArrayList<>(fieldNumbers.size());
        for (String fieldNumber : fieldNumbers) {
            Map<String, Object> property = format.properties.get(fieldNumber);
            if (property == null)
                continue;
            Object inputType = property.get(InputType);
            // id,pid类型，特殊处理，字段名中的'.'替换为'_'
            if ("id".equals(inputType) || "pid".equals(inputType)) {
                fieldNumber = fieldNumber.replace('.', '_');
                newFieldNames.add(fieldNumber);
            } else if ("basedata".equals(inputType) || "flex".equals(inputType)
                    || "multilang".equals(inputType) || "largetext".equals(inputType)) {
                List<String> splitCols = format.flexColumn.get(fieldNumber);
                if(CollectionUtils.isEmpty(splitCols)){
                    continue;
                }
                newFieldNames.addAll(splitCols);
            } else {
                newFieldNames.add(fieldNumber);
            }
        }
        return newFieldNames;
    }

    /**
     * 返回基础资料字段集合
     */
    private Map<String, Map<String, Object>> rebuildProperties(ExportWriterFormat format) {
        // Collects only basedata properties with a non-empty ImportProp list. Each is keyed by
        // field code, '.', and the first import property, e.g. 'org' with ['number', 'name']
        // becomes 'org.number'. The value is the field's whole property map.
        Map<String, Map<String, Object>> properties = format.properties;
        Map<String, Map<String, Object>> newProperties = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> property : properties.entrySet()) {
            Object inputType = property.getValue().get(InputType);
            Object importProp = property.getValue().get("ImportProp");
            //取第一个导入属性
            if ("basedata".equals(inputType)) {
                if(importProp instanceof List && !((List<String>)importProp).isEmpty()) {
                    newProperties.put(property.getKey() + "." + ((List<String>) importProp).get(0), property.getValue());
                }
            }
        }
        return newProperties;
    }

    /**
     * 属性名称
     */
    private void writePropertyName() {
        writeAllCellModel(this::createCellForEntityName);
    }
    /**
     * Names go at col+i, where col is format.col or 0; description comments are then placed on the
     * same row at format.col+i.
     */
    private void createCellForEntityName(ExportWriterFormat format) {
        int col = 0;
        if (format.next.isEmpty()) {
            // 主实体
            col = format.col;
        }
        List<String> fieldNumbers = format.fields;
        List<Map<String, Object>> fieldNames = rebuildFieldNames(format, fieldNumbers);
        for (int i = 0; i < fieldNames.size(); i++) {
            Map<String, Object> fieldDetail = fieldNames.get(i);
            String fieldName = String.valueOf(fieldDetail.get(ENTITY_DISPLAY_NAME));
            Boolean mustInput = (Boolean) fieldDetail.get(ENTITY_IS_MUST_INPUT);
            // mustInput comes from rebuildFieldNames, which always stores a Boolean, so this
            // unboxing never meets null.
            fieldName = (mustInput ? "*" : "") + fieldName;
            SXSSFCell cell = createCell(wb, nameRow, i + col, mustInput ? sheetStyle.getTitleMustInputStyle() : sheetStyle.getTitleStyle("default"));
            cell.setCellValue(fieldName);
        }
        List<String> fieldDescs = rebuildFieldDescs(format, fieldNumbers);
        for (int i = 0; i < fieldDescs.size(); i++) {
            int colTip = format.col + i;
            String fieldDesc = fieldDescs.get(i);
            SXSSFCell cell = nameRow.getCell(colTip);
            bindCellDesc(sheet, cell, colTip, nameRow.getRowNum(), fieldDesc);
        }

    }

    /**
     * 基础资料字段名称，辅助资料字段名称拆分成编码和显示列的名称，拆成多列
     */
    private List<Map<String, Object>> rebuildFieldNames(ExportWriterFormat format, List<String> fieldNumbers) {
        // Returns one map per name column holding propName, displayname and ismustinput. Split
        // types expand to their flexColumn keys, paired by index with flexColumnDisplay names, so
        // there must be at least as many names as keys; only the first split column inherits the
        // field's must-input flag. Other fields use DisplayName. A field with no property, or a
        // split field with no display names, adds no column.
        List<Map<String, Object>> newFieldNames = new ArrayList<>(fieldNumbers.size());
        for (String fieldNumber : fieldNumbers) {
            Map<String, Object> fieldDetails = new HashMap<>();
            Map<String, Object> property = format.properties.get(fieldNumber);
            if (property == null)
                continue;
            Object inputType = property.get(InputType);
            // True only when the stored value's text is 'true', ignoring case; a missing value
            // reads as 'null' and gives false.
            Boolean isMustInput = Boolean.valueOf(String.valueOf(property.get(ENTITY_IS_MUST_INPUT)));
            if ("basedata".equals(inputType) || "flex".equals(inputType)
                    || "multilang".equals(inputType) || "largetext".equals(inputType)) {
                List<String> splitColDisplayKey = format.flexColumn.get(fieldNumber);
                List<String> splitColDisplayNames = format.flexColumnDisplay.get(fieldNumber);
                if(CollectionUtils.isEmpty(splitColDisplayNames)){
                    continue;
                }
                for (int i = 0; i < splitColDisplayKey.size(); i++) {
                    Map<String, Object> splitColFieldDetails = new HashMap<>();
                    splitColFieldDetails.put(ENTITY_PROP_NAME, splitColDisplayKey.get(i));
                    splitColFieldDetails.put(ENTITY_DISPLAY_NAME, splitColDisplayNames.get(i));
                    splitColFieldDetails.put(ENTITY_IS_MUST_INPUT, false);
                    if (i == 0) {
                        splitColFieldDetails.put(ENTITY_IS_MUST_INPUT, isMustInput);
                    }
                    newFieldNames.add(splitColFieldDetails);
                }
            } else {
                fieldDetails.put(ENTITY_PROP_NAME, fieldNumber);
                fieldDetails.put(ENTITY_DISPLAY_NAME, property.get("DisplayName"));
                fieldDetails.put(ENTITY_IS_MUST_INPUT, isMustInput);
                newFieldNames.add(fieldDetails);
            }
        }
        return newFieldNames;
    }
    /**
     * One description per field: InputDesc if present, else the field's flexColumnDesc list, else
     * a single empty placeholder. Unlike the name list, a field without a property still adds an
     * entry.
     */
    private List<String> rebuildFieldDescs(ExportWriterFormat format, List<String> fieldNumbers) {
        List<String> newFieldDescs = new ArrayList<>(fieldNumbers.size());
        for (String fieldNumber : fieldNumbers) {
            Map<String, Object> fieldMsgMap = format.properties.get(fieldNumber);
            if (fieldMsgMap != null && fieldMsgMap.get("InputDesc") != null) {
                newFieldDescs.add(fieldMsgMap.get("InputDesc").toString());
            } else {
                List<String> splitColDescs = format.flexColumnDesc.get(fieldNumber);
                if(CollectionUtils.isEmpty(splitColDescs)){
                    newFieldDescs.add("");
                }else {
                    newFieldDescs.addAll(splitColDescs);
                }
            }
        }
        return newFieldDescs;
    }

    /**
     * Blank descriptions get no comment. The anchor runs from the cell's column to two columns
     * right and from its row to three rows down, which sizes the comment box.
     */
    private void bindCellDesc(final SXSSFSheet sheet, final SXSSFCell cell, int colSeq, int rowSeq, String fieldDesc) {
        if (StringUtils.isBlank(fieldDesc))
            return;
        SXSSFDrawing p = sheet.createDrawingPatriarch();
        Comment comment = p.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) colSeq, rowSeq, (short) colSeq + 2, rowSeq + 3));
        comment.setString(new XSSFRichTextString(fieldDesc));
        cell.setCellComment(comment);
    }
    /**
     * Only fields whose InputType is a String[] of options get a dropdown, and not when PropType
     * is MulComboProp. Options must look like 'name # code', which is checked on the first one,
     * and only the name part is kept, e.g. 'Yes # 1' gives 'Yes'.
     */
    private void createCellForItem(ExportWriterFormat format, String fieldName) {
        Map<String, Object> property = format.properties.get(fieldName);
        if (null == property) {
            return;
        }
        Object inputType = property.get(InputType);
        if (inputType instanceof String[] && (!"MulComboProp".equals(property.get("PropType")))) {
            List<String> items = new ArrayList<>();
            //名称 # 编码
            if (((String[]) inputType).length > 0 && ((String[]) inputType)[0].indexOf("#") != -1) {
                Arrays.stream(((String[]) inputType)).forEach(obj -> {
                    items.add(obj.split(" # ", -1)[0]);
                });
            }
            if(!items.isEmpty()) {
                // The header 'entity # field' takes row 0 of the hidden column, so the options
                // fill rows 1..n, which the formula addresses as Excel rows 2..n+1.
                items.add(0, format.name + " # " + fieldName);
                for (int j = 0; j < items.size(); j++) {
                    SXSSFRow itemRow = getRow(itemsSheet, j);
                    SXSSFCell itemRowCell = itemRow.createCell(itemCol);
                    itemRowCell.setCellValue(items.get(j));
                }
                // 设置下拉
                createDropdownList(sheet, colNum, items, itemCol, DROPDOWNITEMSSHEET);
                // Each combo field gets its own hidden column.
                itemCol++;
            }
        }
    }

    /**
     * 构建基础资料下拉sheet数据
     */
    private void createBaseDataForProperty(Map<String, Map<String, Object>> baseDataFields, String fieldNumber) {
        // Same layout as the combo dropdown but in baseDataSheet: row 0 holds the column code and
        // the rows below hold its InputValues strings, bound to data column colNum. Columns with
        // no values get no dropdown and use no hidden column.
        if(!baseDataFields.containsKey(fieldNumber))
            return;
        List<String> items = new ArrayList<>();
        Map<String, Object> propertyValue = baseDataFields.get(fieldNumber);
        Object inputValues = propertyValue.get("InputValues");
        if (inputValues instanceof List && !((List)inputValues).isEmpty()) {
            items.addAll((List<? extends String>) inputValues);
        }
        if(!items.isEmpty()) {
            items.add(0, fieldNumber);
            for (int j = 0; j < items.size(); j++) {
                SXSSFRow itemRow = getRow(baseDataSheet, j);
                SXSSFCell itemRowCell = itemRow.createCell(baseDataCol);
                itemRowCell.setCellValue(items.get(j));
            }
            // 设置下拉
            createDropdownList(sheet, this.colNum, items, this.baseDataCol, BASEDATAITEMSSHEET);
            this.baseDataCol++;
        }
    }

    /**
     * 设置单元格下拉列表
     * @param sheet 当前sheet页
     * @param currCol 当前列
     * @param items 下拉内容
     * @param itemCol 下拉sheet列索引
     * @param sheetName 下拉sheet名称
     */
    private void createDropdownList(SXSSFSheet sheet, int currCol, List<String> items, int itemCol, String sheetName) {
        // Formula columns are 1-based letters, so itemCol 0 maps to 'A' and 26 to 'AA'. Rows 2 to
        // items.size() skip the header, e.g. itemCol 1 with 3 options gives
        // 'dropdown_items_sheet!$B$2:$B$4'.
        String currColLabel = getColumnLabel(itemCol + 1);
        String strFormula = String.format(sheetName + "!$%s$%d:$%s$%d", currColLabel, 2, currColLabel, items.size());
        // The validation covers zero-based rows 4 to 10000 of currCol, i.e. Excel rows 5 to 10001
        // just below the four header rows; rows past that get no list check.
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // 数据行从表头四行之后开始
        CellRangeAddressList addressList = new CellRangeAddressList(4, 10000, currCol, currCol);
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // For the xlsx validation type the error box is also turned on, so an entry outside the
        // list raises Excel's error alert.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * Converts a 1-based column number to letters, last letter first. A remainder of 0 means 'Z'
     * with a carry; the loop then works on zero-based quotients. E.g. 28: remainder 2 gives 'B',
     * then (28-2)/26-1 = 0 gives 'A', then -1 stops, reversed to 'AB'. 52 gives 'Z', then
     * (52-26)/26-1 = 0 gives 'A', so 'AZ'.
     */
    private static String getColumnLabel(int columnNo) {
        StringBuilder sb = new StringBuilder(5);
        int remainder = columnNo % 26;
        if (remainder == 0) {
            sb.append('Z');
            remainder = 26;
        } else {
            sb.append(sources[remainder - 1]);
        }
        while ((columnNo = ((columnNo - remainder) / 26) - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(sources[remainder]);
        }
        return sb.reverse().toString();
    }

    /**
     * Closes only the workbook, which init has created by the time the constructor returns.
     */
    @Override
    public void close() throws IOException {
        if(wb != null){
            wb.close();
        }
    }
}
