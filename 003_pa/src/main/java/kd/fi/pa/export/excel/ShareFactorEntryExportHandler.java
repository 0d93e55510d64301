/*
 * Excel template download, data export and data import for share factor entry rows.
 * buildExcelColumnList makes one column per dimension in the parameter's dimension collection plus
 * a trailing BigDecimal "value" column, and the same list drives the sheet layout, export and
 * parsing. buildTemplate writes four header rows, so data starts at row index 4. createExcel
 * builds the template, runs an optional hook to fill rows, writes the workbook to a temp file and
 * uploads it to the temp-file cache, returning the URL. importData parses an upload against the
 * same columns, maps basedata values and drops rows that have errors.
 */
package kd.fi.pa.export.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import kd.bos.algo.DataType;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.impl.ThreeValueTuple;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ShareFactorEntryExportHandler extends BaseExportHandler implements IExcelExportHandler{
	private static final Log logger = LogFactory.getLog(ShareFactorEntryExportHandler.class);
	private static final String SHEETNAME = "sheet1";

	@Override
	public List<ExcelColumn> buildExcelColumnList(ExportParam param) {
		List<ExcelColumn> columnList = new ArrayList<>(10);
		DynamicObject analysisModelObj = param.getAnalysisModelObj();
		DynamicObjectCollection modelDimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");
		String summaryEntityName = new AnalysisModelTable(analysisModelObj).buildSummaryEntityNum();
		MainEntityType entityType = null;
		try {
			entityType = EntityMetadataCache.getDataEntityType(summaryEntityName);
		} catch (Exception e) {
			// 取不到汇总表元数据时，按维度对象创建属性
		}
		IDataEntityProperty entryPro = param.getEntryProp();
		DynamicObjectCollection dimensionCol = param.getDimensionCol();
		for(DynamicObject obj : dimensionCol){
			// Each dimension row must reference an object under fbasedataid; its number names both
			// the summary property and the column.
			DynamicObject dimObj = obj.getDynamicObject("fbasedataid");
			String propertyName = dimObj.getString("number");
			// The property type chooses the column kind: basedata, combo, date-time, or plain
			// string for all others.
			IDataEntityProperty property = entityType==null?createProperty(dimObj):entityType.findProperty(propertyName);
			if(property instanceof BasedataProp) {
				// The matching model dimension entry is located by number so that
				// processBasedataProp gets the full dimension object.
				Optional<DynamicObject> dim = modelDimensionCol.stream()
						.filter((row)->propertyName.equals(row.getString("dimension.number")))
						.findFirst();

				processBasedataProp(property, columnList, dim.get().getDynamicObject("dimension"));
			}
			else if(property instanceof ComboProp) {
				ExcelColumn ec = new ExcelColumn();
				ec.setProperty(property);
				ec.setNumber(propertyName);
				ec.setName(property.getDisplayName().toString());
				ec.setMustInput(true);
				ec.setDataType(DataType.StringType);
				List<ValueMapItem> items = ((ComboProp)property).getComboItems();
				// LinkedHashMap keeps the combo items in declared order, mapping stored value to
				// display name; export uses it to turn stored keys back into names.
				LinkedHashMap<String, String> comboMap = new LinkedHashMap<>(items.size());
				for(ValueMapItem item:items) {
					comboMap.put(item.getValue(), item.getName().toString());
				}
				ec.setComboMap(comboMap);
				columnList.add(ec);
			}
			else if(property instanceof DateTimeProp) {
				ExcelColumn ec = new ExcelColumn();
				ec.setProperty(property);
				ec.setNumber(propertyName);
				ec.setName(property.getDisplayName().toString());
				ec.setMustInput(true);
				ec.setDataType(DataType.TimestampType);
				columnList.add(ec);
			}
			else {
				ExcelColumn ec = new ExcelColumn();
				ec.setProperty(property);
				ec.setNumber(propertyName);
				ec.setName(property.getDisplayName().toString());
				ec.setMustInput(true);
				ec.setDataType(DataType.StringType);
				columnList.add(ec);
			}
		}
		ExcelColumn ec = new ExcelColumn();
		// The value column takes its property from the entry's item type, so its name "value"
		// matches the entry field that the setter reads and writes.
		ec.setProperty(((EntryProp)entryPro)._collectionItemPropertyType.getProperty("value"));
		ec.setNumber("value");
		ec.setName(ResManager.loadKDString("值", "ShareFactorEntryExportHandler_0", "fi-pa-business"));
		ec.setMustInput(true);
		ec.setDataType(DataType.BigDecimalType);
		columnList.add(ec);
		return columnList;
	}

	@Override
	public SXSSFWorkbook buildTemplate(List<ExcelColumn> excelColumnList) {
		// An empty column list yields no workbook, and createExcel then returns null without
		// writing a file.
		if(excelColumnList.isEmpty()) {
			return null;
		}
		SXSSFWorkbook workbook = new SXSSFWorkbook();
		SXSSFSheet sheet1 = workbook.createSheet(SHEETNAME);
		// Row 0 holds the title at column 2, row 1 the required-field note, row 2 the field
		// numbers and row 3 the display names, where required columns get a trailing "*"; rows
		// from index 4 hold data.
		SXSSFRow titleRow = getRow(sheet1, 0);
		SXSSFRow remarkRow = getRow(sheet1, 1);
		SXSSFRow dimensionNumberRow = getRow(sheet1, 2);
		SXSSFRow dimensionNameRow = getRow(sheet1, 3);
		createCell(titleRow, 2, getCellStyle(workbook, true, false, false))
			.setCellValue(ResManager.loadKDString("导入分摊因子值", "ShareFactorEntryExportHandler_1", "fi-pa-business"));
		createCell(remarkRow, 0, getCellStyle(workbook, false, true, false))
			.setCellValue(ResManager.loadKDString("注：红色字段为必填项", "ShareFactorEntryExportHandler_2", "fi-pa-business"));
		for(int i=0;i<excelColumnList.size();i++) {
			ExcelColumn column = excelColumnList.get(i);
			if(column.getComboMap()!=null && !column.getComboMap().isEmpty()) {
				// A column with combo items gets a dropdown from row 4 down in column i.
				createCellCombo(sheet1, 4, i, column.getComboMap());
			}
			createCell(dimensionNumberRow, i, getCellStyle(workbook, false, false, false))
				.setCellValue(column.getNumber());
			createCell(dimensionNameRow, i, getCellStyle(workbook, false, column.isMustInput(), true))
				.setCellValue(column.isMustInput() ? (column.getName() + "*") : column.getName());
		}
		return workbook;
	}

	/**
	 * 生成Excel文件
	 * @param param 导入导出参数
	 * @param fileName 生成的文件名
	 * @param consumer 扩展 参数-workbook - Excel工作簿、参数-excelColumnList - 所有Excel列对象
	 * @return Excel文件下载地址
	 */
	private String createExcel(ExportParam param, String fileName, BiConsumer<SXSSFWorkbook, List<ExcelColumn>> consumer) {
		OutputStream fos = null;
		FileInputStream fis = null;
		SXSSFWorkbook workbook = null;
		File temp = null;
		try {
			// Columns are built before the workbook because both the template and the hook need
			// the same list.
			List<ExcelColumn> columnList = buildExcelColumnList(param);
			// 创建工作簿，生成一个空模板
			workbook = buildTemplate(columnList);
			if(workbook == null) {
				return null;
			}
			// 调用钩子函数
			if(consumer != null) {
				consumer.accept(workbook, columnList);
			}
			// The workbook goes to a random temp file and is read back so the cache can store it
			// under fileName; 60 is passed through unchanged.
			temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
			fos = new FileOutputStream(temp);
			workbook.write(fos);
			fis = new FileInputStream(temp);
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, fis, 60);
			fis.close();
			return url;
		} catch (Exception e) {
			// Any failure, including one thrown by the hook, is rethrown as KDBizException with an
			// empty code and the original message.
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
		finally {
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if(workbook!=null) {
				try {
					workbook.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			// The cleanup runs on success and failure alike; the upload has read the stream before
			// this runs, so deleting the temp file does not affect the returned URL.
			if(temp!=null) {
				temp.delete();
			}
		}
	}

	@Override
	public String downloadTemplate(ExportParam param) {
		String fileName = ResManager.loadKDString("导入分摊因子值模板Excel.xlsx", "ShareFactorEntryExportHandler_3", "fi-pa-business");
		return createExcel(param, fileName, null);
	}

	@Override
	public String exportData(ExportParam param) {
		LocalDate now = LocalDate.now();
		// Month and day are zero-padded, so March 5 gives "0305" in the file name.
		String dateStr = String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth());
		// 文件名称
		String fileName = String.format(ResManager.loadKDString("分摊因子导出分录数据_%s.xlsx", "ShareFactorEntryExportHandler_4", "fi-pa-business"), dateStr);
		TableValueSetter tableValueSetter = param.getTableValueSetter();
		// 生成文件
		String url = createExcel(param, fileName, (workbook, excelColumnList) -> {
			if(tableValueSetter != null) {
				int rowCount = tableValueSetter.getCount();
				SXSSFSheet sheet1 = workbook.getSheet(SHEETNAME);
				for(int rowIndex=0;rowIndex<rowCount;rowIndex++) {
					// The offset of 4 skips the header rows written by buildTemplate, so setter
					// row 0 lands on sheet row 4.
					int realRowIndex = rowIndex+4;
					SXSSFRow dataRow = getRow(sheet1, realRowIndex);
					for(int i=0;i<excelColumnList.size();i++) {
						ExcelColumn column = excelColumnList.get(i);
						// Values are read by column number, which is why each column's number must
						// match a field name in the setter.
						Object value = tableValueSetter.get(column.getNumber(), rowIndex);
						SXSSFCell cell = createCell(dataRow, i, getCellStyle(workbook, false, false, false));
						if(DataType.StringType.equals(column.getDataType())) {
							if(column.getProperty() instanceof ComboProp) {
								// The stored combo key is written as its display name rather than
								// as the raw key.
								String displayValue = column.getComboMap().get(value);
								cell.setCellValue(displayValue);
							}
							else {
								cell.setCellValue((String)value);
							}
						}
						else if(DataType.DateType.equals(column.getDataType())
								|| DataType.TimestampType.equals(column.getDataType())){
							// Date and timestamp columns stay empty when the value is not a Date.
							if(value instanceof Date) {
								cell.setCellValue((Date)value);
							}
						}
						else if(DataType.BigDecimalType.equals(column.getDataType())) {
							// The value must be a non-null BigDecimal; it is written as a double
							// because the cell stores numbers that way.
							cell.setCellValue(((BigDecimal)value).doubleValue());
						}
					}
				}
			}
		});
		return url;
	}

	@Override
	public ThreeValueTuple<String, Object, Map<Integer, List<String>>> importData(ImportFile importFile, ExportParam param) {
		param.getAnalysisModelObj();
		List<ExcelColumn> excelColumnList = buildExcelColumnList(param);
		ThreeValueTuple<List<ColumnData>, Object, Map<Integer, List<String>>> fileData = uploadBase(importFile, excelColumnList);
		List<ColumnData> columnDataList = fileData.getKey();
		Map<Integer, List<String>> errorLoggerMap = fileData.getValue();
		for(ColumnData columnData:columnDataList) {
			// Only required basedata columns are mapped, and lookup failures are added to
			// errorLoggerMap so that the filter below drops those rows.
			if(columnData.getEc().isMustInput() && columnData.getEc().getProperty() instanceof BasedataProp) {
				columnData.setDataList(queryBasedataMappingId(columnData, errorLoggerMap));
			}
		}
		TableValueSetter tableValueSetter = new TableValueSetter();
		for(ColumnData columnData:columnDataList) {
			if(columnData.getEc().isMustInput()) {
				// The same error rows are removed from every column, so the setter's arrays stay
				// row-aligned; for values [a, b, c] with an error at key 1 the field gets [a, c].
				List<Object> successList = processErrorRowValue(columnData.getDataList(), errorLoggerMap);
				tableValueSetter.addField(columnData.getEc().getProperty().getName(), successList.toArray());
			}
		}
		// The first slot is null, the second holds the filled setter and the third returns the row
		// errors to the caller.
		return new ThreeValueTuple<String, Object, Map<Integer,List<String>>>(null, tableValueSetter, errorLoggerMap);
	}

	/**
	 * errorLoggerMap keys are taken as zero-based indexes into valueList, and a row is kept only
	 * when its index has no entry.
	 */
	private List<Object> processErrorRowValue(List<Object> valueList, Map<Integer, List<String>> errorLoggerMap) {
		List<Object> successList = new ArrayList<>(valueList.size());
		for(int index=0;index<valueList.size();index++) {
			if(!errorLoggerMap.containsKey(index)) {
				successList.add(valueList.get(index));
			}
		}
		return successList;
	}

}
