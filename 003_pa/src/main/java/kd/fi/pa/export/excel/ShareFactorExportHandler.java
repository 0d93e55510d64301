/*
 * Builds the Excel template for an analysis model, exports its share factors, and imports share
 * factors from an uploaded sheet, all through the pa_sharefactor entity and its share_factor_entry
 * rows. buildExcelColumnList derives one ordered column list from the share factor header fields
 * and the model's dimensions. buildTemplate writes the header rows, and createExcel writes the
 * workbook to a temporary file and stores it in the temp-file cache, returning its URL. Export
 * flattens each factor into one sheet row per entry through convertColumnData and
 * queryNameAndNumber. Import reverses this: dataClassify splits rows into factors, queryId turns
 * typed numbers into ids, and the factors are then validated and saved. Both directions match
 * columns to cells by position, so they depend on the same column order.
 */
package kd.fi.pa.export.excel;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.impl.ThreeValueTuple;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Keeps no per-request state: every call rebuilds its column list from the analysis model in the
 * ExportParam. A template, an export and an import for one model therefore share a column layout
 * while the model's dimensions stay the same.
 */
public class ShareFactorExportHandler extends BaseExportHandler implements IExcelExportHandler {
    private static final Log logger = LogFactory.getLog(ShareFactorExportHandler.class);
    /**
     * Header field whose column is always written as optional. It is also the last entry of
     * headFields.
     */
    protected static final String KEY_DESCRIBE ="describe";
    /**
     * Marker for a typed value that matched nothing. queryId writes it on its own, and importData
     * writes it as notFound_ followed by the number inside the dimension id list.
     */
    protected static final String KEY_NOTFOUND ="notFound";
    protected static final Integer REPEATMSG = -1;
    private static final String SHEETNAME = "sheet1";
    /**
     * Header fields of pa_sharefactor, in the order their columns lead the sheet. The dimension
     * columns and then the value column follow them.
     */
    protected static final String[] headFields = new String[]{"number","name","factortype","dimension",KEY_DESCRIBE};
    /**
     * Column order is fixed here: header fields first, then the period dimension, then the other
     * dimensions, and the entry value column last. Every later step addresses columns by this
     * position.
     */
    @Override
    public List<ExcelColumn> buildExcelColumnList(ExportParam param) {
        List<ExcelColumn> excelColumnList = new ArrayList<>(10);

        DynamicObject analysisModelObj = param.getAnalysisModelObj();
        DynamicObjectCollection modelDimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");
        String summaryEntityName = new AnalysisModelTable(analysisModelObj).buildSummaryEntityNum();
        MainEntityType modelEntityType = null;
        // A failed metadata lookup for the model's summary entity is swallowed and leaves
        // modelEntityType null. Dimension properties are then built from the dimension records
        // through createProperty instead of being found on the entity.
        try {
            modelEntityType = EntityMetadataCache.getDataEntityType(summaryEntityName);
        }catch (Exception ignored) {}
        List<Object> dimIdList = modelDimensionCol.stream().map(rowData -> {
            DynamicObject dimObj = rowData.getDynamicObject("dimension");
            return dimObj.getPkValue();
        }).collect(Collectors.toList());
        // Dimension records are loaded by primary key, so dimMap holds one record per distinct
        // dimension of the model.
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(dimIdList.toArray(new Object[0]), "pa_dimension");

        MainEntityType shareEntityType = EntityMetadataCache.getDataEntityType("pa_sharefactor");
        for(String headField : headFields){
            IDataEntityProperty property = shareEntityType.findProperty(headField);
            // Base data header fields go through processBasedataProp, which appends its columns
            // straight to the list, possibly more than one for a single property. dataClassify
            // handles that case by grouping columns per property.
            if(property instanceof BasedataProp
                || property instanceof MulBasedataProp) {
                processBasedataProp(property,excelColumnList,null);
            }else if(property instanceof ComboProp){
                excelColumnList.add(createComboExcelColumn(property));
            }else{
                ExcelColumn ec = createStringExcelColumn(property);
                // “描述”为非必填
                if(KEY_DESCRIBE.equals(headField)){
                    ec.setMustInput(false);
                }
                excelColumnList.add(ec);
            }
        }

        // The value column is created here but appended only after every dimension column, so it
        // is always the last column of the sheet.
        IDataEntityProperty entryPro = shareEntityType.findProperty("share_factor_entry");
        IDataEntityProperty valueProp = ((EntryProp)entryPro)._collectionItemPropertyType.getProperty("value");
        ExcelColumn valueColumn = createDecimalExcelColumn(valueProp);
        valueColumn.setEntryName("share_factor_entry");
        valueColumn.setMustInput(false);

        // The period dimension is handled first so that its column comes directly after the header
        // columns. Only the first dimension row marked as period is used.
        Optional<DynamicObject> periodDim = modelDimensionCol.stream().filter(row -> DimensionNecessityEnum.PERIOD.getCode().equals(row.getString("necessity_dim"))).findFirst();
        List<ExcelColumn> dimColumn = new ArrayList<>(modelDimensionCol.size());
        String periodPropertyName = "";
        if (periodDim.isPresent()) {
            DynamicObject periodObj = periodDim.get().getDynamicObject("dimension");
            periodPropertyName = periodObj.getString("number");
            IDataEntityProperty periodProperty = modelEntityType == null ?createProperty(dimMap.get(periodObj.getPkValue())) : modelEntityType.findProperty(periodPropertyName);
            processBasedataProp(periodProperty,dimColumn,periodObj);
        }
        String finalPeriodPropertyName = periodPropertyName;
        // The remaining dimensions are filtered by number, not by id. When the model has no period
        // dimension, the empty name excludes a dimension only if its number is empty.
        List<DynamicObject> noPeriodDimList = dimMap.values().stream().filter(dimObj -> !finalPeriodPropertyName.equals(dimObj.getString("number"))).collect(Collectors.toList());
        for(DynamicObject dimObject : noPeriodDimList){
            // 期间维度已在前面处理，这里按维度编码处理其余维度
            String  propertyName = dimObject.getString("number");
            // Without summary entity metadata the property is synthesized from the dimension
            // record. Otherwise it is looked up by the dimension number, which the import later
            // relies on when it maps a property name back to a dimension.
            IDataEntityProperty property = modelEntityType == null ?createProperty(dimObject) : modelEntityType.findProperty(propertyName);

            if(property instanceof BasedataProp
                    || property instanceof MulBasedataProp) {
                processBasedataProp(property,dimColumn,dimObject);
            }else if(property instanceof ComboProp){
                dimColumn.add(createComboExcelColumn(property));
            }else if(property instanceof DateTimeProp) {
                dimColumn.add(createDateExcelColumn(property));
            }else{
                dimColumn.add(createStringExcelColumn(property));
            }
        }

        // Every dimension column is tied to the entry and made optional, whatever
        // processBasedataProp or the create methods set before.
        for (ExcelColumn excelColumn : dimColumn) {
            excelColumn.setMustInput(false);
            excelColumn.setEntryName("share_factor_entry");
            excelColumnList.add(excelColumn);
        }

        excelColumnList.add(valueColumn);
        return excelColumnList;
    }


    /**
     * Returns null for an empty column list, which createExcel treats as nothing to write. Rows 0
     * to 3 form the header: entity labels, remark, column numbers and display names. Data starts
     * at row 4, which is why exportData offsets by four and why combo drop-downs are attached from
     * row 4.
     */
    @Override
    public SXSSFWorkbook buildTemplate(List<ExcelColumn> excelColumnList) {
        if(excelColumnList.isEmpty()){
            return null;
        }

        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet1 = workbook.createSheet(SHEETNAME);
        SXSSFRow entityRow = ShareFactorExportHandler.getRow(sheet1, 0);
        SXSSFRow remarkRow = ShareFactorExportHandler.getRow(sheet1, 1);
        SXSSFRow dimensionNumberRow = ShareFactorExportHandler.getRow(sheet1, 2);
        SXSSFRow dimensionNameRow = ShareFactorExportHandler.getRow(sheet1, 3);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("pa_sharefactor");
        String name = mainEntityType.getDisplayName().toString();
        IDataEntityProperty entryProp = mainEntityType.findProperty("share_factor_entry");
        String entryDisplayName = entryProp.getDisplayName().toString();
        // Labels take the form displayName#key. The entry label sits at a fixed column 6, whatever
        // number of header columns was produced.
        ShareFactorExportHandler.createCell(entityRow,0,getCellStyle(workbook,false,false,false)).setCellValue(name+'#'+"pa_sharefactor");
        ShareFactorExportHandler.createCell(entityRow,6,getCellStyle(workbook,false,false,false)).setCellValue(entryDisplayName+'#'+"share_factor_entry");
        ShareFactorExportHandler.createCell(remarkRow,0,getCellStyle(workbook,false,true,false)).setCellValue(ResManager.loadKDString("注：（1）红色字段为必填项（2）如涉及多个维度，在维度编号字段中，用英文符“,”分隔。","ShareFactorExportHandler_6", "fi-pa-business",new Object[0]));
        for(int i=0 ; i<excelColumnList.size() ; i++){
            ExcelColumn column = excelColumnList.get(i);
            // Only columns with a non-empty combo map get a drop-down list of choices in the data
            // area.
            if(column.getComboMap() != null && !column.getComboMap().isEmpty()){
                createCellCombo(sheet1,4,i,column.getComboMap());
            }
            ShareFactorExportHandler.createCell(dimensionNumberRow,i,getCellStyle(workbook,false,false,false)).setCellValue(column.getNumber());
            // Required columns get a different style flag and a trailing asterisk. For example a
            // required column named Number is shown as Number*, which matches the note in the
            // remark row.
            ShareFactorExportHandler.createCell(dimensionNameRow,i,getCellStyle(workbook,false,column.isMustInput(),true)).setCellValue(column.isMustInput()?column.getName()+'*':column.getName());
        }
        return workbook;
    }


    /**
     * Fills the localized name pattern with the analysis system name and the model name. No fill
     * callback is passed, so the file holds only the header rows.
     */
    @Override
    public String downloadTemplate(ExportParam param) {
        String fileName = ResManager.loadKDString("导入分摊因子模板Excel_%1$s_%2$s.xlsx","ShareFactorExportHandler_0","fi-pa-business",new Object[0]);
        DynamicObject analysisModelObj = param.getAnalysisModelObj();
        DynamicObject sysObj = analysisModelObj.getDynamicObject("analysis_system");
        fileName = String.format(fileName,sysObj.getString("name"),analysisModelObj.getString("name"));
        return this.createExcel(param,fileName,null);
    }


    /**
     * Writes every share factor in the param below the template header. Each entry takes one row,
     * and base data values are shown through the field their column names.
     */
    @Override
    public String exportData(ExportParam param) {
        DynamicObject analysisModelObj = param.getAnalysisModelObj();
        DynamicObject sysObj = analysisModelObj.getDynamicObject("analysis_system");
        LocalDate now = LocalDate.now();
        // Two-digit month and day, so 5 March gives 0305. It becomes the third part of the file
        // name.
        String dateStr = String.format("%02d%02d",now.getMonthValue(),now.getDayOfMonth());
        String fileName = ResManager.loadKDString("导出分摊因子Excel_%1$s_%2$s_%3$s.xlsx","ShareFactorExportHandler_1","fi-pa-business",new Object[0]);
        fileName = String.format(fileName,sysObj.getString("name"),analysisModelObj.getString("name"),dateStr);
        DynamicObject[] datas = param.getDatas();
        // 填充数据
        String url = this.createExcel(param,fileName,(workbook,excelColumnList)->{
            // With no data the file is still produced, holding only the template header.
            if (datas != null && datas.length > 0) {
                List<ColumnData> columnDataList = this.convertColumnData(datas, excelColumnList);
                if(CollectionUtils.isNotEmpty(columnDataList)){
                    // convertColumnData gives every column the same number of values, one per
                    // sheet row, so the first column's size is the row count.
                    int rowCount = columnDataList.get(0).getDataList().size();
                    SXSSFSheet sheet1 = workbook.getSheet(SHEETNAME);
                    for(int rowIndex = 0; rowIndex < rowCount; rowIndex ++){
                        // 前四行为模板表头
                        int realRowIndex = rowIndex +4;
                        SXSSFRow dataRow = getRow(sheet1,realRowIndex);
                        for (int i = 0;i < columnDataList.size(); i ++){
                            ColumnData columnData = columnDataList.get(i);
                            // The cell index set in convertColumnData must equal the list
                            // position, or a value would land under the wrong header. A mismatch
                            // aborts the export and is rewrapped by createExcel.
                            if(columnData.getCellIndex() != i){
                                throw new KDBizException(ResManager.loadKDString("列乱序","ShareFactorExportHandler_2","fi-pa-business",new Object[0]));
                            }
                            CellStyle cellStyle = getCellStyle(workbook, false, false,false);
                            // The styled cell is created before the null check, so empty values
                            // still get a cell with the shared style.
                            SXSSFCell cell = createCell(dataRow, i, cellStyle);
                            Object value = columnData.getDataList().get(rowIndex);
                            if(value == null){
                                continue;
                            }
                            ExcelColumn excelColumn = columnData.getEc();
                            // Only string, date and decimal columns are written, and a value of
                            // any other data type leaves the cell empty. Decimals are converted to
                            // double, so digits beyond double precision are not kept.
                            if(DataType.StringType.equals(excelColumn.getDataType())){
                                cell.setCellValue(String.valueOf(value));
                            }else if(DataType.DateType.equals(excelColumn.getDataType())){
                                cell.setCellValue((Date) value);
                            }else if(DataType.BigDecimalType.equals(excelColumn.getDataType())){
                                cell.setCellValue(((BigDecimal) value).doubleValue());
                            }
                        }
                    }
                }
            }
        });
        return url;
    }

    /**
     * Shared by template download and export. It builds columns and the template, lets the
     * optional callback fill data, then writes, caches and cleans up. Returns null when there are
     * no columns, otherwise the cache URL.
     */
    private String createExcel(ExportParam param,String fileName,BiConsumer<SXSSFWorkbook,List<ExcelColumn>> consumer){
        OutputStream fos = null;
        FileInputStream fis = null;
        SXSSFWorkbook workbook = null;
        File temp = null;
        try {
            List<ExcelColumn> excelColumnList = this.buildExcelColumnList(param);
            workbook = buildTemplate(excelColumnList);
            if(workbook == null){
                return null;
            }
            // 填充数据
            if(consumer != null){
                consumer.accept(workbook,excelColumnList);
            }

            // A random UUID names the temp file, so concurrent exports on the same server do not
            // share a file.
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()),".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);

            // The written file is reopened as an input stream because saveAsFullUrl takes a
            // stream. It is passed the localized file name and the value 60.
            fis = new FileInputStream(temp);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, fis, 60);
        }catch (Exception e){
            // Any failure, including the column-order check thrown from the fill callback, is
            // rewrapped in a KDBizException with an empty error code and the original message.
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }finally {
            // The finally block runs after the return value has been computed, so the temp file is
            // deleted only after the cache has read it. Each close failure is only logged, so the
            // remaining cleanup steps still run.
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if(workbook != null){
                try {
                    workbook.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if(temp != null){
                temp.delete();
            }
        }
    }

    // 把datas数据转换成列数据
    private List<ColumnData> convertColumnData(DynamicObject[] datas , List<ExcelColumn> excelColumnList){
        // One ColumnData per column, with cellIndex equal to its position. Each list then grows by
        // exactly one value per output row, which keeps all lists the same length.
        List<ColumnData> columnDataList = new ArrayList<>(excelColumnList.size());
        for(int index = 0; index < excelColumnList.size() ; index ++){
            ColumnData cd = new ColumnData();
            cd.setEc(excelColumnList.get(index));
            cd.setCellIndex(index);
            cd.setDataList(new ArrayList<>(10));
            columnDataList.add(cd);
        }

        // 每条分录占一行，一个分摊因子的数据可能跨多行
        for(DynamicObject data : datas){
            DynamicObjectCollection engtryCols = data.getDynamicObjectCollection("share_factor_entry");
            // A factor without entries still yields one row, which carries only its header values.
            int maxEntryCount = CollectionUtils.isNotEmpty(engtryCols) ? engtryCols.size() : 1;
            for(int rowIndex = 0; rowIndex < maxEntryCount; rowIndex ++){
                Map<Object,Map> dimValueMap = new HashMap<>(1);
                DynamicObject rowData = null;
                if(CollectionUtils.isNotEmpty(engtryCols)){
                    rowData = engtryCols.get(rowIndex);
                    String dimensionjson = rowData.getString("dimensionjson_tag");
                    // dimensionjson_tag is a JSON array of objects with number and value keys, and
                    // it is keyed here by dimension number. Collectors.toMap throws
                    // IllegalStateException if two elements share a number.
                    List<Map> dimValueList = JSON.parseArray(dimensionjson,Map.class);
                    dimValueMap = dimValueList.stream().collect(Collectors.toMap(elem ->  elem.get("number"),elem->elem));
                }

                for (ColumnData columnData:columnDataList ){
                    ExcelColumn ec = columnData.getEc();
                    String propertyName = ec.getProperty().getName();
                    String field = ec.getNumber();
                    if(StringUtils.isEmpty(ec.getEntryName())){
                        // 第一行headData有值即可，对于不同维度后面的行，headData为null
                        if(rowIndex >= 1){
                            columnData.getDataList().add(null);
                            continue;
                        }
                        Object value = data.get(propertyName);
                        // Plain fields, and any null value, are written as read. For combo columns
                        // the stored value is replaced by its entry in the combo map, and a value
                        // missing from the map becomes null.
                        if(propertyName.equals(field) || value == null){
                            if(ec.getComboMap()!=null && !ec.getComboMap().isEmpty()){
                                value = ec.getComboMap().get(value);
                            }
                            columnData.getDataList().add(value);
                        }else{
                            // BasedataProp 或者 MulBasedataProp
                            if(ec.getProperty() instanceof  MulBasedataProp){
                                DynamicObjectCollection baseDataValue = (DynamicObjectCollection) value;
                                StringBuilder valueStr = new StringBuilder();
                                for (DynamicObject mulRowData:baseDataValue){
                                    DynamicObject dynamicObject = mulRowData.getDynamicObject("fbasedataid");
                                    String subField = ec.achieveFieldInBaseEntity();
                                    String subValue = dynamicObject.getString(subField);
                                    valueStr.append(',').append(subValue);
                                }
                                columnData.getDataList().add(valueStr.length()>0 ? valueStr.substring(1):null);
                            }else{
                                // The value is non-null in this branch, so the chosen sub-field of
                                // the referenced record is read directly.
                                DynamicObject baseDataValue = (DynamicObject) value;
                                String subField = ec.achieveFieldInBaseEntity();
                                String subValue = baseDataValue.getString(subField);
                                columnData.getDataList().add(subValue);
                            }
                        }
                    }else{
                        // The value column reads the entry's value field, or null for a factor
                        // without entries.
                        if("value".equals(ec.getNumber())){
                            Object value = rowData==null ? null : rowData.get(propertyName);
                            columnData.getDataList().add(value);
                        }else{
                            // The JSON map is keyed by dimension number, which equals the property
                            // name of the dimension's columns. A dimension absent from the row's
                            // JSON leaves the cell empty.
                            Map<Object,Object> dimValue = dimValueMap.get(propertyName);
                            if(dimValue == null){
                                columnData.getDataList().add(null);
                            }else {
                                Object value = dimValue.get("value");
                                // For base data dimension columns, whose number differs from the
                                // property name, the stored value is a record id.
                                // queryNameAndNumber below replaces it with the displayed field.
                                if(propertyName.equals(field)){
                                    if(ec.getComboMap() != null && !ec.getComboMap().isEmpty()){
                                        value = ec.getComboMap().get(value);
                                    }
                                    columnData.getDataList().add(value);
                                }else{
                                    columnData.getDataList().add(value);
                                }
                            }
                        }
                    }
                }
            }
        }

        // 查出对应基础资料的数据
        Map<IDataEntityProperty, List<ColumnData>> baseMap = new HashMap<>(10);
        // Entry columns whose number differs from their property name are treated as base data
        // columns. They are grouped by property so that each referenced entity is queried only
        // once.
        for(ColumnData columnData:columnDataList){
            ExcelColumn ec = columnData.getEc();
            IDataEntityProperty property = ec.getProperty();
            String propertyName = ec.getProperty().getName();
            String field = ec.getNumber();
            // 能进这个if方法的list里面的column可以保证是Basedata属性的，所以根源在于上面findProperty要以BasedataProp和MulBasedataProp进行过滤
            if(!propertyName.equals(field) && StringUtils.isNotEmpty(ec.getEntryName())){
                List<ColumnData> list = baseMap.computeIfAbsent(property, p -> new ArrayList<>());
                list.add(columnData);
            }
        }
        Set<Map.Entry<IDataEntityProperty, List<ColumnData>>> baseEntrySet = baseMap.entrySet();
        for (Map.Entry<IDataEntityProperty,List<ColumnData>> iDataEntityPropertyListEntry : baseEntrySet) {
            this.queryNameAndNumber(iDataEntityPropertyListEntry.getKey(), iDataEntityPropertyListEntry.getValue());
        }
        return columnDataList;
    }

    /**
     * Replaces the ids in each column of one base data property with the field that column shows,
     * using one query for all of them. Ids are compared as strings, so a Long 1001 and the JSON
     * string "1001" match.
     */
    private void queryNameAndNumber(IDataEntityProperty baseProperty,List<ColumnData> baseDataColumnList){
        BasedataProp prop = (BasedataProp) baseProperty;
        String formId = prop.getBaseEntityId();
        // The select list is id followed by each column's sub-field, and fields keeps those names
        // in the same order for reading rows back.
        StringBuilder sb = new StringBuilder("id");
        Set<Object> idSet = new HashSet<>(10);
        String[] fields = new String[baseDataColumnList.size()];
        int index = 0;
        Map<String,Map<Object,Object>> fieldValueMap = new HashMap<>(baseDataColumnList.size());
        for(ColumnData columnData:baseDataColumnList){
            ExcelColumn ec = columnData.getEc();
            String subField = ec.achieveFieldInBaseEntity();
            sb.append(',').append(subField);
            idSet.addAll(columnData.getDataList());

            fields[index++] = subField;
            Map<Object,Object> valueMap = new HashMap<>(10);
            fieldValueMap.put(subField,valueMap);
            // Every id starts with a null result, a null id under the text null. Ids the query
            // does not return therefore end up null after the replacement.
            for (Object o1:columnData.getDataList())
            {
                valueMap.put(String.valueOf(o1),null);
            }
        }
        // Skips the query when no ids were collected or the only one is null. The lists then keep
        // their raw values.
        if(!idSet.isEmpty() && (idSet.size()!=1 || !idSet.contains(null))){
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("queryNameAndNumber", formId, sb.toString(),
                    new QFilter[]{new QFilter("id","in",idSet)},null)){
                for(Row row : dataSet){
                    Object pk = row.get("id");
                    for (String field:fields){
                        Map<Object,Object> valueMap = fieldValueMap.get(field);
                        // Each returned record fills its value into every sub-field map, keyed by
                        // the id's text.
                        valueMap.put(String.valueOf(pk),row.get(field));
                    }
                }
            }

            // 把id等于某个值 查出来的多个字段name/number的值设置进去
            for(ColumnData columnData:baseDataColumnList){
                ExcelColumn ec = columnData.getEc();
                String subField = ec.achieveFieldInBaseEntity();
                Map<Object,Object> valueMap = fieldValueMap.get(subField);
                List<Object> oldValueList = columnData.getDataList();
                List<Object> newValueeList = new ArrayList<>(oldValueList.size());
                for(Object o : oldValueList){
                    newValueeList.add(valueMap.get(String.valueOf(o)));
                }
                columnData.setDataList(newValueeList);
            }
        }
    }


    /**
     * Parses the uploaded file with the model's columns, converts dimension numbers and base data
     * values to ids, and groups rows into share factors. It then validates them, saves the valid
     * ones in one call and merges validation and save errors per sheet row. Returns a summary
     * message, the save result and the error map.
     */
    @Override
    public ThreeValueTuple<String,Object,Map<Integer,List<String>>> importData(ImportFile importFile, ExportParam param) {
        DynamicObject analysisModelObj = param.getAnalysisModelObj();
        List<ExcelColumn> excelColumnList = this.buildExcelColumnList(param);
        // All columns are marked optional before uploadBase parses the file, even though the
        // template marks header fields as required.
        for(ExcelColumn excelColumn : excelColumnList){
            excelColumn.setMustInput(false);
        }
        ThreeValueTuple<List<ColumnData>, Object, Map<Integer, List<String>>> fileData = this.uploadBase(importFile, excelColumnList);
        DynamicObjectCollection modelDimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");

        // Maps each model dimension number to its record. Duplicate numbers would make
        // Collectors.toMap throw IllegalStateException.
        Map<String, DynamicObject> dimNumberToDataMap = modelDimensionCol.stream()
                .map(rowData -> rowData.getDynamicObject("dimension"))
                .collect(Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));

        List<ColumnData> columnDataList = fileData.getKey();
        List<ShareFactorExtend> shareFactorExtendList = this.dataClassify(columnDataList);

        Map<Integer,List<String>> errorMessageMap = fileData.getValue();

        // get() expects a column whose property is the dimension header field. That column comes
        // from the dimension entry of headFields.
        Optional<ColumnData> dimensionColumnOptional = columnDataList.stream().filter(cd ->cd.getEc().getProperty().getName().equals("dimension")).findFirst();
        ColumnData dimensionColumn = dimensionColumnOptional.get();
        List<Object> dimensionNumberList = dimensionColumn.getDataList();
        if(CollectionUtils.isNotEmpty(dimensionNumberList)){
            List<Object> dimensionIdList = new ArrayList<>(dimensionNumberList.size());
            for(Object dimensionNumbers : dimensionNumberList){
                if(dimensionNumbers == null){
                    dimensionIdList.add(null);
                    continue;
                }
                String numbers = String.valueOf(dimensionNumbers);
                StringBuilder idBuild = new StringBuilder();
                // Each comma-separated number is replaced by its dimension id, and an unknown
                // number becomes notFound_ followed by the number. For example A,,X, with A at id
                // 11 and X unknown, gives 11,notFound_X, and a cell holding only commas gives
                // null.
                String[] numberArr = numbers.split(",");
                for (String number : numberArr){
                    if(StringUtils.isEmpty(number)){
                        continue;
                    }
                    DynamicObject dimObj = dimNumberToDataMap.get(number);
                    if(dimObj == null){
                        idBuild.append(',').append(KEY_NOTFOUND).append('_').append(number);
                    }else{
                        idBuild.append(',').append(dimObj.getPkValue());
                    }
                }
                if(idBuild.length()>0){
                    String ids = idBuild.substring(1);
                    dimensionIdList.add(ids);
                }else{
                    dimensionIdList.add(null);
                }
            }
            dimensionColumn.setDataList(dimensionIdList);
        }

        Map<IDataEntityProperty, List<ColumnData>> baseMap = new HashMap<>(10);
        for(ColumnData columnData:columnDataList){
            ExcelColumn ec = columnData.getEc();
            IDataEntityProperty property = ec.getProperty();
            String propertyName = ec.getProperty().getName();
            String field = ec.getNumber();
            // 能进这个if方法的list里面的column可以保证是Basedata属性的，所以根源在于上面findProperty要以BasedataProp和MulBasedataProp进行过滤
            if(!propertyName.equals(field) && StringUtils.isNotEmpty(ec.getEntryName())){
                List<ColumnData> list = baseMap.computeIfAbsent(property, p -> new ArrayList<>());
                list.add(columnData);
            }
        }
        Set<Map.Entry<IDataEntityProperty, List<ColumnData>>> baseEntrySet = baseMap.entrySet();
        for (Map.Entry<IDataEntityProperty,List<ColumnData>> iDataEntityPropertyListEntry : baseEntrySet) {
            IDataEntityProperty property = iDataEntityPropertyListEntry.getKey();
            // The property name is the dimension number, which selects the dimension record whose
            // range filter queryId adds.
            String dimNumber = property.getName();
            this.queryId(iDataEntityPropertyListEntry.getKey(), iDataEntityPropertyListEntry.getValue(),dimNumberToDataMap.get(dimNumber));
        }
        // 过滤出期间维度
        Optional<DynamicObject> periodDim = modelDimensionCol.stream().filter(row -> DimensionNecessityEnum.PERIOD.getCode().equals(row.getString("necessity_dim"))).findFirst();
        String periodPropertyName = "";
        if (periodDim.isPresent()) {
            DynamicObject periodObj = periodDim.get().getDynamicObject("dimension");
            periodPropertyName = periodObj.getString("number");
        }

        List<DynamicObject> shareFactorList = new ArrayList<>(shareFactorExtendList.size());
        Map<DynamicObject,ShareFactorExtend> dyToExtend = new HashMap<>();
        // Each factor is initialised from the column data and validated against the model
        // dimensions and period. Only factors that pass become DynamicObjects for saving, and
        // dyToExtend keeps which factor each object came from so save errors can be traced to
        // sheet rows.
        for(ShareFactorExtend shareFactorExtend : shareFactorExtendList){
            shareFactorExtend.init(columnDataList);
            boolean isNice = shareFactorExtend.validate(columnDataList,dimNumberToDataMap,errorMessageMap,periodPropertyName);
            if(isNice){
                DynamicObject dy = shareFactorExtend.createDynamicObject(columnDataList,dimNumberToDataMap,periodPropertyName,analysisModelObj);
                shareFactorList.add(dy);
                shareFactorExtend.deleteErrorMsg(errorMessageMap);
                dyToExtend.put(dy,shareFactorExtend);
            }else{
                // 删除不好的数据合并的列数据头数据
                shareFactorExtend.deleteHeadMsg(errorMessageMap,columnDataList);
            }
        }
        DynamicObject[] saveArr = shareFactorList.toArray(new DynamicObject[0]);
        // All valid factors are saved in one save operation on pa_sharefactor, whose result can
        // report success for some and errors for others.
        OperationResult or = OperationServiceHelper.executeOperate("save", "pa_sharefactor",saveArr, null);
        ThreeValueTuple<String,Object,Map<Integer,List<String>>> tvp = new ThreeValueTuple<>(null,or,errorMessageMap);
        // Failures count both factors rejected by validate and those rejected by the save. For
        // example 5 factors with 3 saved ids give 3 successes and 2 failures.
        int successCount = (or==null || or.getSuccessPkIds()==null)? 0:or.getSuccessPkIds().size();
        int errorCount = shareFactorExtendList.size() - successCount;

        List<IOperateInfo> errorInfoList =  or==null?null:or.getAllErrorOrValidateInfo();
        if(errorInfoList != null && !errorInfoList.isEmpty()){
            for(IOperateInfo operateInfo : errorInfoList){
                OperateErrorInfo operateErrorInfo = (OperateErrorInfo) operateInfo;
                // getDataEntityIndex is a position in saveArr, and that position leads to the
                // failing object and its factor. The message is then attached to the factor's
                // first sheet row.
                int errDataIndex = operateErrorInfo.getDataEntityIndex();
                DynamicObject dy = saveArr[errDataIndex];
                ShareFactorExtend shareFactorExtend = dyToExtend.get(dy);
                if(shareFactorExtend == null){
                    continue;
                }
                int excelRowIndex = shareFactorExtend.getStart();

                List<String> errorMsgList = errorMessageMap.computeIfAbsent(excelRowIndex,rowIndex->new ArrayList<>(10));
                errorMsgList.add(operateErrorInfo.getMessage());
            }
        }

        String message = String.format(ResManager.loadKDString("导入成功%1$s条，失败%2$s条","ShareFactorExportHandler_7","fi-pa-business",new Object[0]),successCount,errorCount);
        String prefix = "";
        // No successes, including a file with no factors, gives the failure prefix. No failures
        // gives the full-success prefix, and anything else gives partial success.
        if(successCount <= 0){
            prefix = ResManager.loadKDString("文件导入失败：","ShareFactorExportHandler_3","fi-pa-business",new Object[0]);
        }else if(errorCount <= 0){
            prefix = ResManager.loadKDString("文件导入全部成功：","ShareFactorExportHandler_4","fi-pa-business",new Object[0]);
        }else{
            prefix = ResManager.loadKDString("文件导入部分成功：","ShareFactorExportHandler_5","fi-pa-business",new Object[0]);
        }
        message = prefix+message;
        tvp.setKey(message);
        return tvp;
    }

    /**
     * Turns the numbers or names typed in each base data column of one dimension into record ids.
     * It queries only within the column filters from achieveQFilterInBase and the dimension's own
     * range filter.
     */
    private void queryId(IDataEntityProperty property, List<ColumnData> baseDataColumnList,DynamicObject dimObj){
        BasedataProp basedataProp = (BasedataProp) property;
        String formId = basedataProp.getBaseEntityId();
        List<QFilter> filterList= new ArrayList<>();
        StringBuilder fieldBuilder = new StringBuilder();
        fieldBuilder.append("id");
        String[] fields = new String[baseDataColumnList.size()];
        int index = 0;
        Map<String,Map<Object,Object>> fieldValueMap = new HashMap<>(baseDataColumnList.size());
        for(ColumnData columnData:baseDataColumnList){
            QFilter filter = columnData.achieveQFilterInBase();
            if(filter != null){
                filterList.add(filter);
            }
            String field = columnData.getEc().achieveFieldInBaseEntity();
            fieldBuilder.append(",").append(field);
            fields[index++] = field;
            Map<Object,Object> valueMap = new HashMap<>();
            fieldValueMap.put(field,valueMap);
            // Raw typed values are the lookup keys, so they must equal the dataset's field values
            // exactly; this differs from the string comparison in queryNameAndNumber.
            for (Object o1:columnData.getDataList())
            {
                if(o1 != null){
                    valueMap.put(o1,null);
                }
            }
        }
        // Without any column filter no query runs, and the lists keep the typed text.
        if(filterList.isEmpty()){
            return;
        }
        // 验证id反查时，除了能套上验证filter，还需要验证范围
        QFilter filter = this.achieveDimensionTypeFilter(dimObj);
        if(filter != null){
            filterList.add(filter);
        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryId", formId, fieldBuilder.toString(),
                    filterList.toArray(new QFilter[0]),null)){
            // When several records share a field value the entry grows into a list of their ids,
            // so two records with number A map A to [id1, id2]. A single match maps to the id
            // itself, and a pre-filled null counts as not yet matched.
            for(Row row:dataSet){
                for(String field : fields){
                    Map<Object,Object> valueMap = fieldValueMap.get(field);
                    Object key = row.get(field);
                    Object value = valueMap.get(key);
                    if(value != null){
                        if(value instanceof List){
                            List<Object> repeatIdList = (List<Object>) value;
                            repeatIdList.add(row.get("id"));
                            valueMap.put(key,repeatIdList);
                        }else{
                            List<Object> repeatIdList = new ArrayList<>(3);
                            repeatIdList.add(value);
                            repeatIdList.add(row.get("id"));
                            valueMap.put(key,repeatIdList);
                        }
                    }else{
                        valueMap.put(key,row.get("id"));
                    }
                }
            }
        }

        // 这个for循环用来将初始的number值替换掉
        for(ColumnData columnData:baseDataColumnList){
            String field = columnData.getEc().achieveFieldInBaseEntity();
            List<Object> oldValueList = columnData.getDataList();
            List<Object> newValueList = new ArrayList<>(oldValueList.size());
            for(Object o:oldValueList){
                if(o == null){
                    newValueList.add(null);
                    continue;
                }

                Map<Object,Object> valueMap = fieldValueMap.get(field);
                Object newValue = valueMap.get(o);
                if(newValue == null){
                    newValue = KEY_NOTFOUND;
                }
                newValueList.add(newValue);
            }
            columnData.setDataList(newValueList);
        }
    }

    /**
     * 按表头字段是否有值将行数据划分为多个分摊因子
     * @param columnDataList 待处理数据
     * @return 结果
     */
    public List<ShareFactorExtend> dataClassify( List<ColumnData> columnDataList){
        // Header columns are those without an entry name. A row that has any header value starts a
        // new factor, and the rows under it without header values belong to the same factor as
        // further entries.
        List<ShareFactorExtend> resultList = new ArrayList<>();
        // 获取业务实体(头)数据
        List<ColumnData> headData = columnDataList.stream().filter(cd->{
            ExcelColumn ec = cd.getEc();
            return StringUtils.isEmpty(ec.getEntryName());
        }).collect(Collectors.toList());

        Map<IDataEntityProperty,List<ColumnData>> headFieldDataMap = headData.stream().collect(Collectors.groupingBy(cd -> cd.getEc().getProperty()));
        Set<Map.Entry<IDataEntityProperty,List<ColumnData>>> headFieldDataEntrySet = headFieldDataMap.entrySet();
        int start = 0;
        // The row count is taken from the first header column, and all lists share that length.
        int count = headData.get(0).getDataList().size();
        if(count > 0){
            int rowIndex = 0;
            for(; rowIndex < count ; rowIndex ++){
                boolean currDataIsNull = true;
                for(Map.Entry<IDataEntityProperty,List<ColumnData>>  iDataEntityPropertyListEntry: headFieldDataEntrySet){
                    List<ColumnData> headFieldDataList = iDataEntityPropertyListEntry.getValue();
                    if(headFieldDataList.isEmpty()){
                        continue;
                    }
                    Object value = null;
                    // 同一属性对应多列时，取其中第一个不为null的值
                    if(headFieldDataList.size()>1){
                        for(ColumnData columnData : headFieldDataList){
                            Object columnValue = columnData.getDataList().get(rowIndex);
                            if(columnValue == null){
                                continue;
                            }
                            value = columnValue;
                            break;
                        }
                    }else{
                        value = headFieldDataList.get(0).getDataList().get(rowIndex);
                    }
                    if(value != null){
                        currDataIsNull = false;
                        break;
                    }
                }
                // 当前行有表头数据时，结束上一个分摊因子的行区间
                if(rowIndex >0 && !currDataIsNull){
                    int length = rowIndex-start;
                    resultList.add(new ShareFactorExtend(start,length));
                    start = rowIndex;
                }
            }
            // Adds the last open range, which reaches the final row.
            if(count >= (start+1)){
                resultList.add(new ShareFactorExtend(start,count - start));
            }
        }
        return resultList;
    }


}
