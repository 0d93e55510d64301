/*
 * Holds the state of one Excel sheet import: the uploaded file, its Excel type, the resolved
 * columns, the parsed rows, the base-data lookups and the running result. The nested Builder takes
 * the required file and header handler plus optional interceptors and sheet config. Its build()
 * passes itself to the constructor, which fills defaults and checks the file type. Callers then
 * set the columns, append rows, register base-data codes and lookup maps, and read failure state
 * from the shared result. The getters return the live fields rather than copies, so any change
 * made through them is seen by every holder of the context.
 */
package kd.fi.pa.formplugin.excel;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;
import kd.fi.pa.formplugin.excel.model.ExcelImportResult;
import kd.fi.pa.formplugin.excel.model.SheetImportConfig;

public class ExcelImportContext {

    /**
     * Never null after construction, because the constructor falls back to a new SheetImportConfig
     * when the builder has none.
     */
    private SheetImportConfig sheetConfig;

    /**
     * 导入文件
     */
    private final ImportFile importFile;

    /**
     * ExcelTypeEnum
     */
    private ExcelTypeEnum excelTypeEnum;

    /**
     * 导入字段，带有模型字段信息
     */
    private List<ExcelColumn> excelColumns;

    /**
     * 导入结果
     */
    private ExcelImportResult importResult = new ExcelImportResult();

    /**
     * 导入数据
     */
    private List<List<Object>> data = new ArrayList<>();

    /**
     * 基础资料编码缓存
     */
    private Map<String, Set<String>> baseDataNumbers = new HashMap<>();

    /**
     * 基础资料编码、名称、id的map
     */
    private Map<String, Map<String, Object>> availableBaseData = new HashMap<>();

    /**
     * 处理表头的拦截器，解析之后，导入之前，可解析自定义表头
     */
    private final Function<Map<Integer, String>, List<ExcelColumn>> headHandler;

    /**
     * 处理基础资料自定义过滤条件的拦截器，将自定义条件拼接到基础资料的固定过滤条件后，查询所有基础的编码
     */
    private Function<String, QFilter> baseDataExtendQFilterHandler;

    /**
     * 处理基础资料实体编码的拦截器，可以针对不同的字段指定不同的基础资料实体，如分录中的部门字段等
     */
    private Function<String, String> baseDataEntityNameHandler;

    /***
     * 基础资料字段的自定义校验拦截器，如果报错文案则返回报错文案，将拼接在编码不存在文案后
     */
    private BiFunction<ExcelColumn, String, String> baseDataCustomChecker;

    /**
     * Builds the context from the builder's fields. The file-type check runs here, so an unusable
     * file fails before any import work starts.
     */
    public ExcelImportContext(Builder builder) {
        this.sheetConfig = builder.sheetConfig == null ? new SheetImportConfig() : builder.sheetConfig;
        this.importFile = builder.importFile;
        try {
            // The type is found by enum name. For example, a file type of ".xlsx" becomes "XLSX"
            // and maps to ExcelTypeEnum.XLSX. Locale.ROOT keeps the upper-casing from depending on
            // the server locale.
            this.excelTypeEnum = ExcelTypeEnum.valueOf(importFile.getFileType().replace(".", "")
                    .toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            // Any failure is reported as the same business error about the file format: an unknown
            // name, a null file type or a null importFile.
            throw new KDBizException(ResManager.loadKDString("文件格式错误，必须为xls或xlsx文件。", "ExcelImportContext_0", "fi-pa-formplugin", new Object[0]));
        }
        // Only headHandler is required by the builder's constructor; the other three interceptors
        // stay null unless their builder methods were called.
        this.headHandler = builder.headHandler;
        this.baseDataExtendQFilterHandler = builder.baseDataExtendQFilterHandler;
        this.baseDataEntityNameHandler = builder.baseDataEntityNameHandler;
        this.baseDataCustomChecker = builder.baseDataCustomChecker;
    }

    public ImportFile getImportFile() {
        return importFile;
    }

    public SheetImportConfig getSheetConfig() {
        return sheetConfig;
    }

    public ExcelTypeEnum getExcelTypeEnum() {
        return excelTypeEnum;
    }

    public ExcelImportResult getImportResult() {
        return importResult;
    }

    public List<ExcelColumn> getExcelColumns() {
        return excelColumns;
    }

    public void setExcelColumns(List<ExcelColumn> excelColumns) {
        this.excelColumns = excelColumns;
    }

    public List<List<Object>> getData() {
        return data;
    }

    public void addRow(List<Object> row) {
        data.add(row);
    }

    public Map<String, Set<String>> getBaseDataNumbers() {
        return baseDataNumbers;
    }

    public void addBaseDataNumber(String baseDataNumber, String value) {
        // Creates the set for a new key on first use, so callers can add codes without checking
        // for the key first.
        Set<String> set = baseDataNumbers.computeIfAbsent(baseDataNumber, k -> new HashSet<>());
        set.add(value);
    }

    public Map<String, Map<String, Object>> getAvailableBaseData() {
        return availableBaseData;
    }

    public void addAvailableBaseData(String fieldNumber, Map<String, Object> valueNumberIdMap) {
        availableBaseData.put(fieldNumber, valueNumberIdMap);
    }

    /**
     * 是否存在失败的数据
     */
    public boolean hasFailedRow() {
        // A single failed row counted in the shared result makes the whole import count as failed,
        // and isCompletelySuccess is its negation.
        return importResult.getFailedRows() > 0;
    }

    /**
     * 是否完全成功的导入
     */
    public boolean isCompletelySuccess() {
        return !hasFailedRow();
    }

    public Function<Map<Integer, String>, List<ExcelColumn>> getHeadHandler() {
        return headHandler;
    }

    public Function<String, QFilter> getBaseDataExtendQFilterHandler() {
        return baseDataExtendQFilterHandler;
    }

    public Function<String, String> getBaseDataEntityNameHandler() {
        return baseDataEntityNameHandler;
    }

    public BiFunction<ExcelColumn, String, String> getBaseDataCustomChecker() {
        return baseDataCustomChecker;
    }

    /**
     * The required file and header handler are fixed in the constructor; the optional settings are
     * chained setters that return this.
     */
    public static class Builder {

        private SheetImportConfig sheetConfig;

        private final ImportFile importFile;

        private final Function<Map<Integer, String>, List<ExcelColumn>> headHandler;

        private Function<String, QFilter> baseDataExtendQFilterHandler;

        private Function<String, String> baseDataEntityNameHandler;

        private BiFunction<ExcelColumn, String, String> baseDataCustomChecker;

        /**
         * 获取Excel导入上下文构造器
         *
         * @param headHandler excel表头处理器
         */
        public Builder(ImportFile importFile, Function<Map<Integer, String>, List<ExcelColumn>> headHandler) {
            this.importFile = importFile;
            this.headHandler = headHandler;
        }

        /**
         * Passing null here is allowed; the context then uses a default SheetImportConfig.
         */
        public Builder sheetConfig(SheetImportConfig sheetConfig) {
            this.sheetConfig = sheetConfig;
            return this;
        }

        /**
         * 基础资料自定义过滤条件，默认拼接基础资料的固定过滤条件
         *
         * @param baseDataExtendQFilterHandler the extend filter function
         */
        public Builder baseDataExtendQFilterHandler(Function<String, QFilter> baseDataExtendQFilterHandler) {
            this.baseDataExtendQFilterHandler = baseDataExtendQFilterHandler;
            return this;
        }

        /**
         * 基础资料实体自定义替换，默认根据列基础资料配置实体
         *
         * @param baseDataEntityNameHandler the entity name handler function
         */
        public Builder baseDataEntityNameHandler(Function<String, String> baseDataEntityNameHandler) {
            this.baseDataEntityNameHandler = baseDataEntityNameHandler;
            return this;
        }

        /**
         * 基础资料字段的自定义校验拦截器，如果报错文案则返回报错文案，将拼接在编码不存在文案后
         */
        public Builder baseDataCustomChecker(BiFunction<ExcelColumn, String, String> baseDataCustomChecker) {
            this.baseDataCustomChecker = baseDataCustomChecker;
            return this;
        }

        /**
         * Each call creates a new context and repeats the file-type check, so it can throw the
         * format error.
         */
        public ExcelImportContext build() {
            return new ExcelImportContext(this);
        }
    }

}
