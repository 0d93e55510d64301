/*
 * Turns dimension records and entity properties into Excel column descriptions, styles template
 * cells and adds drop-down lists, then reads an uploaded workbook back into per-column value lists
 * with error messages for each row. Dimension records go through createProperty into the
 * create*ExcelColumn builders or processBasedataProp, which fill the column list. uploadBase
 * matches that list against the sheet's header row and converts each data row.
 * queryBasedataMappingId then turns basedata numbers into ids and adds its errors to the same map,
 * keyed by zero-based data row index. showMessage renders that map as text. cellStyleMap is shared
 * state and caches styles for the life of the handler.
 */
package kd.fi.pa.export.excel;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.model.impl.ThreeValueTuple;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel导入导出的基础类
 */
public class BaseExportHandler {
    /**
     * Stored as a combo column's value when the cell text matches no combo item, so later steps
     * can tell a rejected entry from a real key through isIllegality.
     */
    protected final static String KEY_ILLEGALITY= "illegality";
    /**
     * Key is the flag sum built in getCellStyle (highlight 2, title 4, default cell 8), so each
     * combination is created once; a cached style is returned whatever workbook is passed later,
     * so one handler instance should serve one workbook.
     */
    protected final Map<Integer, CellStyle> cellStyleMap = new HashMap<>(6);

    /**
     * Upper-cases the name and looks up the enum constant; "center" gives CENTER, while a name
     * with no constant (such as "default") or a null argument is caught and falls back to GENERAL.
     */
    HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * The key is computed before the cache lookup, so the workbook is only used on a miss; for
     * example a title cell with grey fill gives 4 + 8 = 12 and a plain data cell gives 0.
     */
    CellStyle getCellStyle(final Workbook workbook, boolean isTitle, boolean isHighLight, boolean isDefaultCell) {

        Integer index = 0;
        if(isHighLight) {
            index += 2;
        }

        if(isTitle) {
            index += 4;
        }
        if(isDefaultCell){
        	index += 8;
        }
        CellStyle cs = cellStyleMap.get(index);
        if (cs == null) {
            cs = workbook.createCellStyle();
            cellStyleMap.put(index, cs);
            Font font = workbook.createFont();

            // Highlighted cells get the text format "@" so Excel keeps typed values as strings,
            // plus a red font.
            if(isHighLight){
            	// 字符型
	            cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
	            
	            font.setColor(IndexedColors.RED.getIndex());
            }

            if (isTitle) {
                // Titles use an 18 point font and are centred; other cells pass "default", which
                // getAlignment turns into GENERAL.
                font.setFontHeightInPoints(Short.parseShort("18"));
                cs.setAlignment(getAlignment("center"));
            } else {
                cs.setAlignment(getAlignment("default"));
            }

            cs.setFont(font);
            
            // Default cells get a solid 25 percent grey fill; the fill pattern must be set for the
            // foreground colour to show.
            if(isDefaultCell){
            	cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            	cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            
        }
        return cs;
    }

    /**
     * Creates the cell at the given column and applies the shared style in one call, so writers
     * don't forget the style.
     */
    static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell =  row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Returns the row already created at index r, or creates it, so several writers can fill the
     * same row without making a second row object.
     */
    static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * Adds a drop-down to one column covering startRow through startRow + 1000 (1001 rows); the
     * list shows the map values (display names), which uploadBase later maps back to their keys.
     */
    void createCellCombo(SXSSFSheet sheet, int startRow, int startColumn, Map<String,String> comboMap) {
        CellRangeAddressList rangeAddressList = new CellRangeAddressList(startRow, startRow + 1000, startColumn, startColumn);
        String[] typeItems = comboMap.values().toArray(new String[0]);
        XSSFDataValidationConstraint dataValidationConstraint = new XSSFDataValidationConstraint(typeItems);
        XSSFDataValidationHelper xssfDataValidationHelper = new XSSFDataValidationHelper(null);
        DataValidation dataValidation = xssfDataValidationHelper.createValidation(dataValidationConstraint, rangeAddressList);
        sheet.addValidationData(dataValidation);
    }

    /**
     * Adds up to two columns for a single or multi basedata property: a required number column and
     * an optional name column. Each header concatenates the property's display name with the
     * basedata field's display name. For example, property "costcenter" whose entity number
     * property is "number" yields column number "costcenter.number". A column is skipped when the
     * entity declares no such field. Only periods, accounts and assistant data details copy
     * typefield and group_id from the dimension record, so the later lookup can be narrowed to one
     * group.
     */
    void processBasedataProp(IDataEntityProperty property,List<ExcelColumn> columnList,DynamicObject dimension){
        // The casts assume the property is a BasedataProp or a MulBasedataProp; any other property
        // type fails here with a ClassCastException.
        BasedataEntityType baseEntityType = property instanceof BasedataProp ?
                (BasedataEntityType) ((BasedataProp) property).getComplexType():
                (BasedataEntityType) ((MulBasedataProp) property).getComplexType();
        String propertyName=property.getName();
        String numberName = baseEntityType.getNumberProperty();
        if (StringUtils.isNotEmpty(numberName)) {
            String baseEntityId = property instanceof BasedataProp ?
                    ((BasedataProp) property).getBaseEntityId():
                    ((MulBasedataProp) property).getBaseEntityId();
            IDataEntityProperty bdProp = baseEntityType.getProperty(numberName);
            ExcelColumn ec = new ExcelColumn();
            ec.setProperty(property);
            ec.setNumber(propertyName + '.' + numberName);
            StringBuilder sb = new StringBuilder(property.getDisplayName().toString());
            sb.append(bdProp.getDisplayName().toString());
            ec.setName(sb.toString());
            ec.setMustInput(true);
            ec.setDataType(DataType.StringType);
            boolean hasType="bd_period".equals(baseEntityId)||"bd_accountview".equals(baseEntityId)||"bos_assistantdata_detail".equals(baseEntityId);
            if(hasType){
                ec.setTypeField(dimension.getString("typefield"));
                ec.setTypeId(dimension.get("group_id"));
            }
            columnList.add(ec);
        }
        String name = baseEntityType.getNameProperty();
        if (StringUtils.isNotEmpty(name)) {
            IDataEntityProperty bdProp = baseEntityType.getProperty(name);
            ExcelColumn ec = new ExcelColumn();
            ec.setProperty(property);
            ec.setNumber(propertyName + '.' + name);
            StringBuilder sb = new StringBuilder(property.getDisplayName().toString());
            sb.append(bdProp.getDisplayName().toString());
            ec.setName(sb.toString());
            ec.setMustInput(false);
            ec.setDataType(DataType.StringType);
            columnList.add(ec);
        }
    }

    /**
     * Builds a string-typed column plus a map from each combo item's stored value to its display
     * name; the LinkedHashMap keeps the items' order for the drop-down.
     */
    ExcelColumn createComboExcelColumn(IDataEntityProperty property){
        ExcelColumn ec;
        ec = createStringExcelColumn(property);
        List<ValueMapItem> items=((ComboProp)property).getComboItems();
        LinkedHashMap<String,String> comboMap = new LinkedHashMap<>(items.size());
                for (ValueMapItem item : items) {
                    comboMap.put(item.getValue(),
                            item.getName().toString());
                }
                ec.setComboMap(comboMap);
        return ec;
    }
    ExcelColumn createDateExcelColumn(IDataEntityProperty property){
        ExcelColumn ec;
        ec = createExcelColumn(property);
        ec.setDataType(DataType.DateType);
        return ec;
    }
    ExcelColumn createStringExcelColumn(IDataEntityProperty property){
        ExcelColumn ec;
        ec = createExcelColumn(property);
        ec.setDataType(DataType.StringType);
        return ec;
    }
    ExcelColumn createDecimalExcelColumn(IDataEntityProperty property){
        ExcelColumn ec;
        ec = createExcelColumn(property);
        ec.setDataType(DataType.BigDecimalType);
        return ec;
    }
    /**
     * Base for all builders: number is the property name, header is its display name, and the
     * column is required; callers set the data type.
     */
    ExcelColumn createExcelColumn(IDataEntityProperty property){
        ExcelColumn ec = new ExcelColumn();
        ec.setProperty(property);
        ec.setNumber(property.getName());
        ec.setName(property.getDisplayName().toString());
        ec.setMustInput(true);
        return ec;
    }

    /**
     * Builds an in-memory property for one dimension record, chosen by its dimensiontype, so
     * dimensions can pass through the same column builders as entity fields. The enum map is built
     * for every type, so a repeated "value" in entryentityenums fails with IllegalStateException
     * from Collectors.toMap. A null "title" fails there too, with NullPointerException. A null
     * from getEnum also throws NullPointerException at the switch instead of reaching default.
     */
    IDataEntityProperty createProperty(DynamicObject dimObj){
        String number = dimObj.getString("number");
        DimensionTypeEnum dimensionType=DimensionTypeEnum.getEnum((String) dimObj.get("dimensiontype"));
        String name = dimObj.getString("name");
        Map<String,String> enumMap = dimObj.getDynamicObjectCollection("entryentityenums").stream()
                .collect(Collectors.toMap(dy->dy.getString("value"),
                        dy->dy.getString("title")));
        switch (dimensionType) {
            case DATABASE:
            case ASSISTANTDATA:
            // The three basedata-backed types point at the source entity; the reference id
            // property is named number + "_id" (for "dept", "dept_id") and is varchar or long to
            // match the source entity's primary key type.
            case PERIOD:String sourceEntity = getDimensionSourceNumber(dimensionType, dimObj);
                BasedataProp newBaseDataProperty = new BasedataProp();
                newBaseDataProperty.setName(number);
                newBaseDataProperty.setBaseEntityId(sourceEntity);
                newBaseDataProperty.setDisplayName(new LocaleString(name));
                newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(sourceEntity));
                newBaseDataProperty.setFeatures(FeatureOption.Copyable.getValue());
                PKFieldProp pkProp=PADimensionModel.isStringPrimaryKeyType(sourceEntity)?new VarcharProp():new LongProp();
                pkProp.setName(number+"_id");
                newBaseDataProperty.setRefIdProp(pkProp);
                newBaseDataProperty.setRefIdPropName(pkProp.getName());
                return newBaseDataProperty;
            case OTHER:
                TextProp newTextProperty = new TextProp();
                newTextProperty.setName(number);
                newTextProperty.setDisplayName(new LocaleString(name));
                newTextProperty.setFeatures(FeatureOption.Copyable.getValue());
                return newTextProperty;
            case DENUMS:
                ComboProp newComboProperty = new ComboProp();
                newComboProperty.setName(number);
                newComboProperty.setDisplayName(new LocaleString(name));
                // Items come from a HashMap, so their order follows the map's iteration and not
                // the order of entryentityenums.
                List<ValueMapItem> comboItems=enumMap.entrySet().stream()
                        .map(dy->new ValueMapItem(null,dy.getKey(),
                                new LocaleString(dy.getValue())))
                        .collect(Collectors.toList());
                newComboProperty.setComboItems(comboItems);
                newComboProperty.setFeatures(FeatureOption.Copyable.getValue());
                return newComboProperty;
            // Date dimensions become a plain date property; unlike the other branches, no Copyable
            // feature is set.
            case DATE:
                DateTimeProp dateTimeProp = new DateTimeProp();
                dateTimeProp.setName(number);
                dateTimeProp.setDisplayName(new LocaleString(name));
                return dateTimeProp;
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                        "BaseExportHandler_1",
                        "fi-pa-business", new Object[0]));
        }
    }

    /**
     * Assistant data always reads from the fixed detail entity; database and period dimensions
     * read the configured source number; every other type returns null, which createProperty never
     * asks for.
     */
    String getDimensionSourceNumber(DimensionTypeEnum dimensionType,DynamicObject dimensionObj){
        if(DimensionTypeEnum.ASSISTANTDATA==dimensionType) {
            return "bos_assistantdata_detail";
        } else if(DimensionTypeEnum.DATABASE==dimensionType||DimensionTypeEnum.PERIOD==dimensionType) {
            return dimensionObj.getString("dimensionsource.number");
        }
        return null;
    }


    /**
     * Returns the matched columns with their values, a null middle slot and the error map. The
     * file comes from the temp cache when it is marked temporary, otherwise from the attachment
     * service. The parser is picked only by an exact ".xls" or ".xlsx" extension. Failures while
     * opening are wrapped with the original message.
     */
    ThreeValueTuple<List<ColumnData>,Object, Map<Integer, List<String>>> uploadBase(ImportFile importFile, List<ExcelColumn> columnList) {
        Object workbook = null;
        InputStream is = null;
        try {
            if(importFile.isTemp()) {
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                is = tempFileCache.getInputStream(importFile.getUrl());
            } else {
                FileService service = FileServiceFactory.getAttachmentFileService();
                is  = service.getInputStream(importFile.getUrl());
            }

            String extStr = importFile.getFileType();
            if (".xls".equals(extStr)) {
                workbook = new HSSFWorkbook(is);
            } else if (".xlsx".equals(extStr)) {
                workbook = new XSSFWorkbook(is);
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("分摊因子导入Excel数据失败 :%s。", "BaseExportHandler_2",
                    "fi-pa-business", new Object[0]),e.getMessage()));
        }

        // Any other extension leaves workbook null and ends here with a format error.
        if (workbook == null) {
            throw new KDBizException(ResManager.loadKDString("文件格式错误，必须为xls或xlsx文件。", "BaseExportHandler_3",
                    "fi-pa-business", new Object[0]));
        }
        try {
            // With no expected columns nothing is parsed; the finally block still closes the
            // workbook and stream.
            if(CollectionUtils.isEmpty(columnList)){
                return null;
            }
            List<ColumnData> excelColumnList=new ArrayList<>(columnList.size());
            Sheet firstSheet = ((Workbook)workbook).getSheetAt(0);
            // Counts only rows that exist but is used as the loop bound, so a gap raises the
            // empty-row error: with sheet rows 0–5 present except row 3, the count is 5 and row 3
            // is reported as row 4.
            int rowNumber = firstSheet.getPhysicalNumberOfRows();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // 前5行为模板表头，数据行最多10000行
            if (rowNumber >= 10005) {
                // Data starts at index 4, so the largest accepted sheet has 10004 rows, which is
                // 10000 data rows; 10005 or more is rejected.
                throw new KDBizException(ResManager.loadKDString("单次上传最大数量不能超过10000条。",
                        "BaseExportHandler_4",
                        "fi-pa-business", new Object[0]));
            }

            // Keys are zero-based data row indexes (sheet index minus 4); showMessage adds 5 to
            // print the one-based Excel row.
            Map<Integer,List<String>> errorLoggerMap = new HashMap<>(10);
            int dataRowIndex =0;

            for (int i = 0; i < rowNumber; i++) {
                Row row = firstSheet.getRow(i);
                if (row == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("上传Excel文件第%s行数据不能为空数据。", "BaseExportHandler_5",
                                "fi-pa-business", new Object[0]), i+1));
                }
                // The third row (index 2) holds field numbers; rows 0, 1 and 3 are only checked
                // for existence.
                if(i==2) {
                    short end=row.getLastCellNum();
                    for(short cellIndex=0;cellIndex<end;cellIndex++) {
                        String field;
                        try {
                            // A missing or numeric header cell throws here, which is reported as a
                            // wrong template.
                            field = row.getCell(cellIndex).getStringCellValue();
                        } catch (Exception e)
                        {
                            throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "BaseExportHandler_0",
                                    "fi-pa-business", new Object[0]));
                        }
                        // Headers that match no expected column are skipped, and matched columns
                        // follow sheet order; a repeated header matches the same column again and
                        // adds its own entry.
                        Optional<ExcelColumn> ecOp=columnList.stream()
                                .filter(ec->ec.getNumber().equals(field))
                                .findFirst();
                        if(ecOp.isPresent()) {
                            ColumnData columnData=new ColumnData();
                            columnData.setEc(ecOp.get());
                            columnData.setCellIndex(cellIndex);
                            columnData.setDataList(new ArrayList<>(10));
                            excelColumnList.add(columnData);
                        }
                    }
                    if(CollectionUtils.isEmpty(excelColumnList)) {
                        throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "BaseExportHandler_0",
                                "fi-pa-business", new Object[0]));
                    }
                    // Fails when the sheet lacks any expected column, judged by the count of
                    // matches.
                    if(excelColumnList.size()<columnList.size()) {
                        throw new KDBizException(ResManager.loadKDString("excel维度少于当前分摊因子。", "BaseExportHandler_6",
                                "fi-pa-business", new Object[0]));
                    }
                } else if(i>=4) {
                    // Every matched column gets exactly one value per data row, null included, so
                    // all data lists stay aligned by data row index; queryBasedataMappingId relies
                    // on this.
                    List<String> errorMessage=new ArrayList<>(3);
                    for(ColumnData columnData:excelColumnList) {
                        Cell cell=row.getCell(columnData.getCellIndex());
                        DataType dataType=columnData.getEc().getDataType();
                        Object value=null;
                        if(cell!=null) {
                            try {
                                // Codes follow POI's CellType: 0 numeric, 1 string, 3 blank.
                                // Formula, boolean and error cells throw, and the catch below
                                // records an unsupported type for that column. The value stays
                                // null, so a required column also gets the "cannot be empty"
                                // message.
                                int cellTypeCode = cell.getCellType().getCode();
                                String cellStrValue = "";
                                switch (cellTypeCode) {
                                    case 0:  // CELL_TYPE_NUMERIC
                                        // Date-formatted numbers become yyyy-MM-dd text; other
                                        // numbers drop trailing zeros in plain form, so 12.50
                                        // gives "12.5" and 100.0 gives "100" rather than "1E+2".
                                        if (DateUtil.isCellDateFormatted(cell)) // 判断是否是日期
                                            cellStrValue = simpleDateFormat.format(cell
                                                    .getDateCellValue()); // 日期
                                        else
                                            cellStrValue = BigDecimal
                                                    .valueOf(cell
                                                            .getNumericCellValue())
                                                    .stripTrailingZeros()
                                                    .toPlainString(); // 数字
                                        break;
                                    case 1:  // CELL_TYPE_STRING
                                        cellStrValue = cell.getStringCellValue();
                                        break;
                                    case 3:  // CELL_TYPE_BLANK
                                        cellStrValue = "";
                                        break;
                                    default:
                                        throw new KDBizException(
                                                ResManager.loadKDString("列不支持的数据类型", "BaseExportHandler_7",
                                                "fi-pa-business", new Object[0]));
                                }

                                if (DataType.StringType.equals(dataType)) {
                                    value = cellStrValue;
                                    // Combo cells carry the display name, which is replaced by its
                                    // key. Without a match, an error is logged and the marker is
                                    // stored.
                                    if(columnData.getEc().getProperty() instanceof ComboProp){
                                        Set<Map.Entry<String,String>> itemSet = columnData.getEc().getComboMap().entrySet();
                                        boolean matcher = false;
                                        for(Map.Entry<String,String> comboItem : itemSet){
                                            if (comboItem.getValue().equals(value)) {
                                                matcher = true;
                                                value = comboItem.getKey();
                                                break;
                                            }
                                        }
                                        if (!matcher){
                                            String error=ResManager.loadKDString("列值不合法，超过了枚举范围", "BaseExportHandler_8",
                                                    "fi-pa-business", new Object[0]);
                                            errorMessage.add(columnData.getEc().getName()+error);
                                            value= KEY_ILLEGALITY;
                                        }
                                    }
                                    // A blank string column ends as null even after the combo
                                    // check, so a blank required combo cell gets the enum error
                                    // and the empty error when no item has an empty name.
                                    if (StringUtils.isEmpty(cellStrValue))
                                        value = null;
                                }
                                else if (DataType.DateType.equals(dataType)) {
                                    // Unparseable dates (ParseException) or numbers
                                    // (NumberFormatException) are caught below and logged as
                                    // unsupported type, leaving value null.
                                    value = StringUtils.isNotEmpty(cellStrValue) ? simpleDateFormat
                                            .parse(cellStrValue) : null;
                                }
                                else if (DataType.BigDecimalType.equals(dataType)) {
                                    value = StringUtils.isNotEmpty(cellStrValue) ? new BigDecimal(
                                            cellStrValue) : null;
                                }
                            } catch (Exception e) {
                                String error=ResManager.loadKDString("列不支持的数据类型", "BaseExportHandler_7",
                                        "fi-pa-business", new Object[0]);
                                errorMessage.add(columnData.getEc().getName()+error);
                            }
                        }
                        // Runs after conversion, so a missing cell, a blank cell or a failed
                        // conversion in a required column all produce this message.
                        if(value == null && columnData.getEc().isMustInput()) {
                            String error=ResManager.loadKDString("列不能为空", "BaseExportHandler_9",
                                    "fi-pa-business", new Object[0]);
                            errorMessage.add(columnData.getEc().getName()+ error);
                        }
                        columnData.getDataList().add(value);
                    }
                    // Only rows with at least one message enter the map, while dataRowIndex
                    // advances for every data row.
                    if(!errorMessage.isEmpty()) {
                        errorLoggerMap.put(dataRowIndex, errorMessage);
                    }
                    dataRowIndex++;
                }
            }
           return new ThreeValueTuple(excelColumnList,null,errorLoggerMap);
        } catch (Exception e) {
            // Every failure, including the specific errors raised above, is rethrown as a new
            // exception carrying the same message; a blank message becomes the generic "download
            // the latest template" text.
            throw new KDBizException(StringUtils.isBlank(e.getMessage())?
                    ResManager.loadKDString("导入Excel文件错误，请从对应的分摊因子下载最新模板。", "BaseExportHandler_10",
                            "fi-pa-business", new Object[0])
                    :e.getMessage());
        } finally {
            // Closes the workbook and the input stream whether parsing succeeded or failed.
            IOUtils.closeQuietly((Workbook)workbook, is);
        }
    }
    static boolean isIllegality(Object value){
        return KEY_ILLEGALITY.equals(value);
    }
    /**
     * Replaces a basedata column's numbers with ids using one query filtered by the column's base
     * filter and, when a type field is set, by the stored type id. Returns a list of the same size
     * and order as the data list, with null where no single id was found. Each failure is added to
     * errorLoggerMap under the same data row index that uploadBase used.
     */
    List<Object> queryBasedataMappingId(ColumnData columnData,Map<Integer,List<String>> errorLoggerMap) {
        BasedataProp basedataProp=(BasedataProp)columnData.getEc().getProperty();
        String baseEntityNumber=basedataProp.getBaseEntityId();
        StringBuilder selectField = new StringBuilder("id");
        String filterField = columnData.getEc().achieveFieldInBaseEntity();
        selectField.append(',').append(filterField);
        Map<String,Object> numberToIdMap=new HashMap<>(columnData.getDataList().size());
        QFilter[] filter ;
        if(StringUtils.isNotEmpty(columnData.getEc().getTypeField())){
            filter=new QFilter[]{
                    columnData.achieveQFilterInBase(),
                    new QFilter(columnData.getEc().getTypeField(),"=",columnData.getEc().getTypeId())
            };
        }else{
            filter=new QFilter[]{
                    columnData.achieveQFilterInBase()
            };

        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "PADownLoadEntryTemplateFormPlugin.queryBasedataMappingId",baseEntityNumber, selectField.toString(),filter,null)) {
            // A number seen twice collects its ids into a list; for two records numbered "A01",
            // the map ends with "A01" -> [id1, id2], which later counts as ambiguous.
            for (kd.bos.algo.Row row : dataSet) {
                String key=row.getString(filterField);
                Object value=numberToIdMap.get(key);
                if(value!=null) {
                    // 编号重复时收集所有id，后续按无法确定唯一数据报错
                    if(value instanceof List){
                        List<Object> repeatNumberList=(List<Object>)value;
                        repeatNumberList.add(row.get("id"));
                        numberToIdMap.put(key,repeatNumberList);
                    } else {
                        List<Object> repeatNumberList=new ArrayList<>(3);
                        repeatNumberList.add(value);
                        repeatNumberList.add(row.get("id"));
                        numberToIdMap.put(key,repeatNumberList);
                    }
                } else {
                    numberToIdMap.put(row.getString(filterField), row.get("id"));
                }
            }
        }

        final List<Object> idList=new ArrayList<>(columnData.getDataList().size());
        int dataRowIndex =0;
        for(Object oldValue:columnData.getDataList()) {
            // Lookup uses the cell text as the key, so values must match the queried field
            // exactly; a null cell finds nothing and yields null with no error here, because the
            // required check ran in uploadBase.
            Object newValue=numberToIdMap.get(oldValue);
            // Non-null text with no matching record gets a "not found" message and a null id.
            if(oldValue!=null&&newValue==null) {
                List<String> errorMessage = errorLoggerMap.computeIfAbsent(dataRowIndex, k -> new ArrayList<>(3));
                String error=ResManager.loadKDString("列值不合法，找不到对应基础资料。", "BaseExportHandler_11",
                        "fi-pa-business", new Object[0]);
                errorMessage.add(columnData.getEc().getName()+error);
                idList.add(null);
            } else if(newValue instanceof List) {
                List<String> errorMessage = errorLoggerMap.computeIfAbsent(dataRowIndex, k -> new ArrayList<>(3));
                String error=ResManager.loadKDString("列无法根据编号确定唯一一条基础资料数据。", "BaseExportHandler_12",
                        "fi-pa-business", new Object[0]);
                errorMessage.add(columnData.getEc().getName()+error);
                idList.add(null);
            } else {
                idList.add(newValue);
            }
            dataRowIndex++;
        }
        return idList;
    }
    /**
     * Database dimensions with a type field filter on that field equal to group_id; assistant data
     * filters "group" by assistantsource_id; every other case returns null, which callers must
     * handle.
     */
    protected QFilter achieveDimensionTypeFilter(DynamicObject dimension){
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        QFilter qFilter=null;
        if (DimensionTypeEnum.DATABASE== dimType) {
            String typeField = dimension.getString("typefield");
            Object groupId = dimension.get("group_id");
            if (StringUtils.isNotEmpty(typeField)) {
                qFilter = new QFilter(typeField, "=", groupId);
            }
        }else if (DimensionTypeEnum.ASSISTANTDATA==dimType) {
            Object groupId = dimension.get("assistantsource_id");
            qFilter = new QFilter("group","=",groupId);
        }
        return qFilter;
    }
    /**
     * Renders the error map as text, with rows sorted ascending and each row prefixed by its Excel
     * row number (data index 0 prints as row 5). Negative keys get no row prefix. Messages within
     * a row are joined with a full-width comma.
     */
    public String showMessage(Map<Integer, List<String>> errorMessageMap) {
        StringBuilder sb = new StringBuilder();
        if(errorMessageMap!=null&&!errorMessageMap.isEmpty())
        {
            Set<Integer> errorKeySet = errorMessageMap.keySet();
            List<Integer> indexList=new ArrayList<>(10);
            indexList.addAll(errorKeySet);
            indexList.sort(Integer::compareTo);
            indexList.forEach(index->{
                StringBuilder errorRow = new StringBuilder();
                List<String> errorList = errorMessageMap.get(index);
                if(CollectionUtils.isNotEmpty(errorList))
                {
                    if (index >= 0) {
                        String header = String.format(ResManager.loadKDString("第%d行", "BaseExportHandler_13",
                                "fi-pa-business", new Object[0]), index + 5);
                        errorRow.append(header).append("，");
                    }
                    // 移除错误信息末尾的句号与逗号
                    for (int i=0; i<errorList.size();i++) {
                        String str = errorList.get(i);
                        // Strips one trailing "。", "，" or "." from each message, which rewrites
                        // the lists inside the caller's map.
                        if(StringUtils.isNotEmpty(str)&&( str.endsWith("。") || str.endsWith("，") || str.endsWith("."))){
                            errorList.set(i,str.substring(0,str.length()-1));
                        }
                    }
                    errorRow.append(String.join("，", errorList));
                    // Appends the four characters backslash, r, backslash, n rather than a real
                    // line break.
                    errorRow.append("\\r\\n");
                    sb.append(errorRow);
                }
            });
        }
        return sb.toString();
    }
}
