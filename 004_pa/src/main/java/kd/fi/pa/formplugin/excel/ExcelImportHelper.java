/*
 * Turns an uploaded Excel sheet into checked rows, and builds export rows in the same column
 * layout. doImport drives the import. ExcelImporter reads the header and rows into the shared
 * ExcelImportContext and collects base-data codes for each column. queryBaseData then loads the
 * IDs for those codes, and checkBaseData records errors and swaps valid codes for IDs in place, so
 * these three calls must run in that order. buildExcelColumns checks the header against the model
 * fields, and buildExportData writes each base-data field as two cells, code then name, matching
 * the two header cells that buildExcelColumns expects.
 */
package kd.fi.pa.formplugin.excel;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;
import kd.fi.pa.formplugin.excel.model.ExcelImportResult;
import kd.fi.pa.formplugin.excel.model.SheetImportConfig;

public class ExcelImportHelper {
    /**
     * Hours are written without a leading zero below ten, so nine o'clock shows as 9, not 09;
     * ExcelImporter parses with the same pattern.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm:ss");
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * The empty-file and row-limit checks run only after reading and base-data checking, so a
     * rejected file has already been fully read and checked; for example, with a limit of 500, a
     * file of 501 data rows fails here after all that work.
     */
    public static void doImport(ExcelImportContext importContext) {
        ExcelImporter excelImporter = new ExcelImporter(importContext);
        excelImporter.read();
        // Uses the base-data codes gathered while reading; checkBaseData in turn needs the
        // code-to-ID maps built here.
        queryBaseData(importContext);
        checkBaseData(importContext);

        List<List<Object>> data = importContext.getData();
        SheetImportConfig sheetConfig = importContext.getSheetConfig();
        int dataLimitRows = sheetConfig.getDataLimitRows();

        if (CollectionUtils.isEmpty(data)) {
            throw new KDBizException(ResManager.loadKDString("文件数据内容不能为空。", "ExcelImportHelper_0", "fi-pa-formplugin"));
        }
        if (data.size() > dataLimitRows) {
            throw new KDBizException(String.format(ResManager.loadKDString("单次上传最大数量不能超过%s条。", "ExcelImportHelper_1", "fi-pa-formplugin"), dataLimitRows));
        }
    }

    /**
     * 根据待导出的模型字段以及数据信息构建导出数据 {@link List<List<Object>>}
     * @param collection 待导出数据{@link DynamicObject}集合
     * @param properties 导入模型字段属性{@link IDataEntityProperty}集合
     * @param valueFetch 值获取方法
     */
    public static List<List<Object>> buildExportData(DynamicObjectCollection collection, List<IDataEntityProperty> properties, BiFunction<DynamicObject, IDataEntityProperty, Object> valueFetch) {
        // Returns an empty list when there is nothing to export; otherwise each DynamicObject
        // becomes one row, with cells in the order of properties minus the skipped ones.
        int rowCount = collection.size();
        if (rowCount == 0) {
            return Collections.emptyList();
        }
        List<List<Object>> list = new ArrayList<>();

        for (DynamicObject dynamicObject : collection) {
            List<Object> row = new ArrayList<>();

            for (IDataEntityProperty property : properties) {
                // 序列、主键ID不需要导入，跳过
                if ("seq".equalsIgnoreCase(property.getName()) || property instanceof PKFieldProp) {
                    continue;
                }
                // The value comes from the caller's function, so the same cell logic serves any
                // source of values.
                Object object = valueFetch.apply(dynamicObject, property);

                // Example: properties seq, org (base data) and amount give a row of org code, org
                // name and amount, which is three cells, with seq dropped.
                if (property instanceof BasedataProp) {
                    // 基础资料需要代码与名称两个字段所以直接分为两列
                    if (object instanceof DynamicObject) {
                        DynamicObject dyn = (DynamicObject) object;
                        row.add(dyn.get("number"));
                        Object name = dyn.get("name");
                        row.add(name.toString());
                    } else {
                        // Two nulls keep the following cells under their headers even when the
                        // base-data value is empty.
                        row.add(null);
                        row.add(null);
                    }
                } else if (property instanceof ComboProp) {
                    // The cell holds what getItemByName returns for the stored value; on import,
                    // createComboMap maps display text back to stored values.
                    ComboProp comboProp = (ComboProp) property;
                    // Excel中存储的是枚举的名称
                    row.add(comboProp.getItemByName((String) object));
                } else if (property instanceof DateProp) {
                    Date date = (Date) object;
                    String dateString = null;
                    if (date != null) {
                        // Converted in the JVM default zone, the same zone parseDate uses, so a
                        // date written and re-imported on the same server keeps its day.
                        dateString = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateFormatter);
                    }
                    row.add(dateString);
                } else if (property instanceof DateTimeProp) {
                    Date dateTime = (Date) object;
                    row.add(formatDate(dateTime));
                } else {
                    row.add(object);
                }
            }
            list.add(row);
        }
        return list;
    }

    /**
     * Returns null for null so empty cells stay empty; otherwise formats in the JVM default zone
     * with the pattern above.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter);
    }

    /**
     * 构建Excel列信息{@link ExcelColumn}
     * @param dto 分析模型属性信息
     * @param excelHead Excel标题名称
     */
    public static List<ExcelColumn> buildExcelColumns(AnalysisModelDTO dto, Map<Integer, String> excelHead) {
        // The must-input names come from the model so that required columns get flagged.
        Set<String> mustInputProps = dto.getMustInputProps();
        return buildExcelColumns(dto.getModelFields(), mustInputProps, excelHead);
    }

    /**
     * 构建Excel列信息{@link ExcelColumn}
     * @param properties 实体属性
     * @param mustInputProps 必填字段名称
     * @param excelHead Excel标题名称
     */
    public static List<ExcelColumn> buildExcelColumns(List<IDataEntityProperty> properties, Set<String> mustInputProps, Map<Integer, String> excelHead) {
        // A missing header can't be matched to any field, so the build stops with the template
        // error.
        if (excelHead == null || excelHead.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("Excel表头数据错误，请使用正确的模板。", "ExcelImportHelper_2", "fi-pa-formplugin"));
        }
        List<ExcelColumn> ecs = new ArrayList<>(properties.size());
        // index walks the header cells, not the properties; base-data fields take two cells, so
        // index can run ahead of the property count.
        int index = 0;
        for (IDataEntityProperty property : properties) {
            String headName = excelHead.get(index);
            String name = property.getName();
            LocaleString displayName = property.getDisplayName();
            ExcelColumn.ColumnType columnType = ExcelColumn.ColumnType.TEXT;
            // The column keeps the index of its first header cell; for base data this is the code
            // cell, which is where ExcelImporter reads the value.
            ExcelColumn excelColumn = createExcelColumn(name, displayName.getLocaleValue(), index);
            boolean error;

            if (property instanceof BasedataProp) {
                // 此处要关注短文本字段后缀是否为.number假如后续有调整需要同步调整
                String numberName = name + ".number";
                // Example: field org at index 0 needs the header "org.number"; this increment plus
                // the one below skips the name cell at 1, so the next field is checked against
                // index 2.
                error = !numberName.equals(headName);
                index++;
                if (property instanceof AssistantProp) {
                    columnType = ExcelColumn.ColumnType.ASSISTANT_DATA;
                } else {
                    columnType = ExcelColumn.ColumnType.BASE_DATA;
                }
            } else if (property instanceof ComboProp) {
                columnType = ExcelColumn.ColumnType.ENUM;
                // Kept on the column so ExcelImporter can turn display text back into stored
                // values.
                excelColumn.setComboMap(createComboMap(property));
                error = !name.equals(headName);
            } else if (property instanceof DateProp) {
                columnType = ExcelColumn.ColumnType.DATE;
                error = !name.equals(headName);
            } else if (property instanceof DateTimeProp) {
                columnType = ExcelColumn.ColumnType.DATE_TIME;
                error = !name.equals(headName);
            } else if (property instanceof DecimalProp) {
                columnType = ExcelColumn.ColumnType.DECIMAL;
                // Either bound may be null; ExcelImporter checks each bound only when it is set.
                excelColumn.setMax(((DecimalProp) property).getMax());
                excelColumn.setMin(((DecimalProp) property).getMin());
                error = !name.equals(headName);
            } else {
                // 文本字段
                error = !name.equals(headName);
            }
            index++;
            excelColumn.setColumnType(columnType);
            // The column is added only when its header matched; any mismatch aborts the whole
            // build, and no partial list is returned.
            excelColumn.setMustInput(mustInputProps.contains(name));
            if (error) {
                throw new KDBizException(ResManager.loadKDString("Excel表头数据错误，请使用正确的模板。", "ExcelImportHelper_2", "fi-pa-formplugin"));
            }
            ecs.add(excelColumn);
        }
        return ecs;
    }

    /**
     * number is the field name, and name is the localized display name used in error messages.
     */
    private static ExcelColumn createExcelColumn(String number, String name, int colIndex) {
        ExcelColumn ec = new ExcelColumn();
        ec.setNumber(number);
        ec.setName(name);
        ec.setColIndex(colIndex);
        return ec;
    }

    /**
     * Returns null for properties that aren't combos; insertion order follows the combo items, and
     * ExcelImporter takes the first item whose text matches.
     */
    private static LinkedHashMap<String, String> createComboMap(IDataEntityProperty property) {
        if (!(property instanceof ComboProp)) {
            return null;
        }
        List<ValueMapItem> items = ((ComboProp) property).getComboItems();
        LinkedHashMap<String, String> comboMap = new LinkedHashMap<>(items.size());
        for (ValueMapItem item : items) {
            // The key is the stored value and the map value is the display text; a repeated key
            // keeps its first position but takes the later text.
            comboMap.put(item.getValue(), item.getName().toString());
        }
        return comboMap;
    }

    /**
     * Issues one cached load per base-data or assistant column, not one per cell.
     */
    public static void queryBaseData(ExcelImportContext importContext) {
        List<ExcelColumn> excelColumns = importContext.getExcelColumns();
        Map<String, Set<String>> baseDataNumbers = importContext.getBaseDataNumbers();
        Function<String, String> entityNameHandler = importContext.getBaseDataEntityNameHandler();
        Function<String, QFilter> qFilterHandler = importContext.getBaseDataExtendQFilterHandler();

        // 查询所有的基础资料值
        for (ExcelColumn ec : excelColumns) {
            String number = ec.getNumber();
            ExcelColumn.ColumnType columnType = ec.getColumnType();
            if (!(columnType == ExcelColumn.ColumnType.BASE_DATA || columnType == ExcelColumn.ColumnType.ASSISTANT_DATA)) {
                continue;
            }
            // Holds the codes that ExcelImporter collected for this field while reading rows.
            Set<String> baseDataNumberSet = baseDataNumbers.get(number);
            QFilter numberFilter = new QFilter("number", "in", baseDataNumberSet);
            // The context supplies an extra filter for each field and maps the field name to the
            // entity that is queried.
            QFilter extendQFilter = qFilterHandler.apply(number);
            String sourceNumber = entityNameHandler.apply(number);
            // Only id and number are loaded; if two records share a code, the first one met keeps
            // the mapping, so duplicates don't throw.
            Map<String, Object> numberPkMap = BusinessDataServiceHelper.loadFromCache(sourceNumber, "id,number", new QFilter[]{numberFilter, extendQFilter}).values().stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id"), (existing, replacement) -> existing));
            // Stored under the field name, which is the key checkBaseData looks up with the
            // column's number.
            importContext.addAvailableBaseData(number, numberPkMap);
        }
    }

    /**
     * 检查基础资料、辅助资料
     */
    public static void checkBaseData(ExcelImportContext importContext) {
        // Rewrites the rows in place: valid codes become primary keys, and every other cell is
        // left as it was.
        List<ExcelColumn> excelColumns = importContext.getExcelColumns();
        List<List<Object>> data = importContext.getData();
        Map<String, Map<String, Object>> availableBaseData = importContext.getAvailableBaseData();
        ExcelImportResult importResult = importContext.getImportResult();
        // The total counts every data row, including rows that later get errors.
        importResult.setTotalRows(importContext.getData().size());
        BiFunction<ExcelColumn, String, String> customChecker = importContext.getBaseDataCustomChecker();
        // Starts at the sheet's first data row, so the errors use the same row numbering as the
        // sheet config.
        int rowIndex = importContext.getSheetConfig().getStartRowIndex();

        for (List<Object> row : data) {
            // colIndex is the position in the converted row, which holds one entry per column; it
            // is not the Excel column index stored on the column.
            int colIndex = 0;
            for (ExcelColumn ec : excelColumns) {
                String number = ec.getNumber();
                ExcelColumn.ColumnType columnType = ec.getColumnType();
                if (columnType == ExcelColumn.ColumnType.BASE_DATA || columnType == ExcelColumn.ColumnType.ASSISTANT_DATA) {
                    Map<String, Object> numberIdMap = availableBaseData.get(number);
                    // Still the raw code string here, because ExcelImporter left base-data cells
                    // unconverted.
                    String valueNumber = (String) row.get(colIndex);
                    // 调用自定义的错误校验函数
                    if (customChecker != null) {
                        // The custom checker runs on every cell of these columns, empty or not,
                        // and its error doesn't stop the standard checks below, so one cell can
                        // get two errors.
                        String error = customChecker.apply(ec, valueNumber);
                        if (StringUtils.isNotEmpty(error)) {
                            importResult.addError(rowIndex, error);
                        }
                    }
                    // An empty optional code leaves the cell as it is; an empty required code is
                    // reported here, because ExcelImporter skips the required check for these
                    // types.
                    if (StringUtils.isEmpty(valueNumber)) {
                        if (ec.isMustInput()) {
                            String error = String.format(ResManager.loadKDString("%s编码不能为空", "ExcelImportHelper_3", "fi-pa-formplugin"), ec.getName());
                            importResult.addError(rowIndex, error);
                        }
                    } else {
                        // Example: code "C01" loaded with id 1001 replaces the cell with 1001;
                        // "C99", which was not loaded, gives a "does not exist" error and stays a
                        // string.
                        Object pkId = numberIdMap.get(valueNumber);
                        if (pkId == null) {
                            String error = String.format(ResManager.loadKDString("%1$s编码值%2$s不存在", "ExcelImportHelper_4", "fi-pa-formplugin"), ec.getName(), valueNumber);
                            importResult.addError(rowIndex, error);
                        } else {
                            row.set(colIndex, pkId);
                        }
                    }
                }
                colIndex++;
            }
            // Advances once per data row, whether or not errors were found.
            rowIndex++;
        }
    }
}
