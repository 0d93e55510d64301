/*
 * Backs the share-factor grid "show_entry" on a child form whose parent view holds the analysis
 * model, dimensions, factor type and, on the period form, the share factor and period. Clicks and
 * uploads on the "tbmain" toolbar lead to four flows: exporting grid rows, downloading an empty
 * template, replacing the grid with rows returned by the factor's configured query function, and
 * importing an uploaded file. The export, template and upload flows all start from
 * createExportParam, which checks the parent's selections and returns null to abort. Uploaded rows
 * pass through deleteCombinationRepeat, so each period and dimension combination ends up on one
 * row, and the latest row wins.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.conf.JoinTableDTO;
import kd.fi.pa.conf.JoinTableServiceImpl;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.export.excel.ExcelColumn;
import kd.fi.pa.export.excel.ExportParam;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.export.excel.ShareFactorEntryExportHandler;
import kd.fi.pa.model.impl.ThreeValueTuple;
import kd.fi.pa.utils.PAUtil;

/**
 * Listens to the toolbar both for item clicks and as its upload listener, so file uploads reach
 * the upload method below.
 */
public class PADownLoadEntryTemplateFormPlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(PADownLoadEntryTemplateFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Both the click listeners and the upload listener must be attached to "tbmain"; without
        // the upload listener, an uploaded file never reaches upload.
        this.addItemClickListeners("tbmain");
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addUploadListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // An item key that matches no case passes through the switch with no action.
        String key = evt.getItemKey();
        switch (key) {
            case "exportentry":
                this.exportEntry();
                break;
            case "downtemplate":
                this.downLoadTemplate();
                break;
            case "tbfuncimportdata":
                // The function import replaces every grid row, so a non-empty grid needs the
                // user's confirmation first. The callback id "importDataByFunc" routes the answer
                // back to confirmCallBack.
                int entryRowCount = this.getModel().getEntryRowCount("show_entry");
                if (entryRowCount > 0) {

                    this.getView().showConfirm(ResManager.loadKDString("将清空分摊因子列表数据后按函数写入。", "PADownLoadEntryTemplateFormPlugin_25", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener("importDataByFunc"));
                } else {
                    // An empty grid has nothing to lose, so the import runs without asking.
                    this.importDataByFunc();
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the function-import confirmation is handled here; any answer other than Yes leaves
        // the grid untouched.
        if ("importDataByFunc".equals(event.getCallBackId())) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                this.importDataByFunc();
            }
        }
    }

    /**
     * Fills the grid from the share factor's query function. It gets the function definition and
     * factor type from the parent, runs the query, and replaces all rows only when the result has
     * between 1 and 10000 rows. Any exception thrown along the way is shown to the user through
     * ViewHelper rather than passed on.
     */
    private void importDataByFunc() {
        DataSet dataSet;
        try {
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            DynamicObject analysisModel = (DynamicObject) parentModel.getValue("analysis_model");
            if (analysisModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择模型。", "PADownLoadEntryTemplateFormPlugin_5", "fi-pa-formplugin", new Object[0]));
                return;
            }

            DynamicObject period = null;
            String factortype;
            String jointablequeryfuncTag;
            // On the period form the factor type is "0", the function definition comes from the
            // saved share factor record, and a period is required. On any other parent form the
            // factor type is "1", the definition comes straight from the parent model, and no
            // period is passed.
            if (Objects.equals("pa_sharefactor_period", parentView.getEntityId())) {
                factortype = "0";
                Object sharefactorId = parentModel.getValue("sharefactor_id");
                if (PAUtil.idIsNull(sharefactorId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“分摊因子”。", "PADownLoadEntryTemplateFormPlugin_26", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                // Only the jointablequeryfunc_tag field is loaded, because nothing else on the
                // share factor is used here.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(sharefactorId, "pa_sharefactor", "jointablequeryfunc_tag");
                jointablequeryfuncTag = dynamicObject.getString("jointablequeryfunc_tag");
                if (StringUtils.isEmpty(jointablequeryfuncTag)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置分摊因子的取值函数。", "PADownLoadEntryTemplateFormPlugin_27", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                period = (DynamicObject) parentModel.getValue("period");
                if (period == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“期间”。", "PADownLoadEntryTemplateFormPlugin_28", "fi-pa-formplugin", new Object[0]));
                    return;
                }
            } else {
                factortype = "1";
                jointablequeryfuncTag = (String) parentModel.getValue("jointablequeryfunc_tag");
                if (StringUtils.isEmpty(jointablequeryfuncTag)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置分摊因子的取值函数。", "PADownLoadEntryTemplateFormPlugin_27", "fi-pa-formplugin", new Object[0]));
                    return;
                }
            }

            // The tag holds the function configuration as JSON; deserializing it gives the join
            // definition that the query service runs.
            JoinTableDTO joinTableDTO = SerializationUtils.fromJsonString(jointablequeryfuncTag, JoinTableDTO.class);
            JoinTableServiceImpl joinTableService = new JoinTableServiceImpl(joinTableDTO);
            // The period id is passed only for factor type "0"; for type "1" the period stays
            // null, so the query receives null.
            dataSet = joinTableService.queryDataSet("value", factortype, period != null ? period.getPkValue() : null);

            try {
                //设置表格行值
                TableValueSetter tableValueSetter = new TableValueSetter(dataSet.getRowMeta().getFieldNames());
                Iterator iterator = dataSet.iterator();

                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // Each row's values array is added as one setter row, in the same order as the
                    // column names set above.
                    tableValueSetter.addRow(((AbstractRow) row).values());

                    // The count is checked after each row is added, so the 10001st row triggers
                    // the message. Returning here still runs the finally block that closes the
                    // dataset, and the grid is unchanged because nothing has been deleted yet.
                    if (tableValueSetter.getCount() > 10000) {
                        getView().showConfirm(ResManager.loadKDString("取值函数的数据量过大导致无法加载和写入，请调整配置筛选更明细的数据，筛选后数据量上限200万行，插入数据量上限1万行。", "PADownLoadEntryTemplateFormPlugin_29", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.OK);
                        return;
                    }
                }

                if (tableValueSetter.getCount() > 0) {
                    // The old rows are deleted only once the whole result is known to fit the
                    // limit, so an oversized or failing query leaves the grid as it was.
                    this.getModel().beginInit();
                    this.getModel().deleteEntryData("show_entry");

                    ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("show_entry", tableValueSetter);
                    this.getModel().endInit();
                    getView().updateView("show_entry");
                } else {
                    // An empty result leaves the existing rows in place, even when the user
                    // confirmed clearing them.
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到任何数据。", "PADownLoadEntryTemplateFormPlugin_30", "fi-pa-formplugin", new Object[0]));
                }
            } finally {
                // The dataset is closed on every exit from the inner block, including the early
                // return for oversized results.
                if (dataSet != null) {
                    dataSet.close();
                }
            }

        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    /**
     * Exports the grid rows, either all of them or the user's selection, through the export
     * handler and sends the file URL to the browser for download. Nothing happens when
     * createExportParam fails its checks.
     */
    private void exportEntry() {
        ShareFactorEntryExportHandler handler = new ShareFactorEntryExportHandler();
        ExportParam ep = this.createExportParam(true, handler);
        if (ep != null) {
            String url = handler.exportData(ep);
            this.getView().download(url);
        }
    }

    /**
     * Checks the parent form and builds the export parameters that export, template download and
     * upload share. It shows a tip and returns null when the analysis model id is missing or zero,
     * when the period form has no share factor, or when no dimension is chosen. With isExport true
     * it also builds the Excel column list and attaches the grid values for those columns;
     * otherwise the parameters carry no grid values.
     */
    private ExportParam createExportParam(boolean isExport, ShareFactorEntryExportHandler handler) {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();

        // The model is checked through its raw id field, so both null and 0 count as not selected.
        Long analysisModelId = (Long) parentModel.getValue("analysis_model_id");
        if (analysisModelId != null && analysisModelId.compareTo(0L) != 0) {
            if ("pa_sharefactor_period".equals(parentView.getEntityId())) {
                Long sharefactor = (Long) parentModel.getValue("sharefactor_id");
                if (sharefactor == null || sharefactor.compareTo(0L) == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择分摊因子。", "PADownLoadEntryTemplateFormPlugin_7", "fi-pa-formplugin", new Object[0]));
                    return null;
                }
            }

            // These are the parent's selected dimensions, and their rows also make up the
            // duplicate key in deleteCombinationRepeat.
            DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");
            if (CollectionUtils.isEmpty(dimensionCol)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "PADownLoadEntryTemplateFormPlugin_23", "fi-pa-formplugin", new Object[0]));
                return null;
            }

            // The analysis model is read through the cache rather than reloaded from the database.
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            IDataEntityProperty entryPro = parentModel.getDataEntityType().findProperty("share_factor_entry");
            String factorType = (String) parentModel.getValue("factortype");
            IDataEntityProperty curEntryPro = this.getModel().getDataEntityType().findProperty("show_entry");
            if (isExport) {
                ExportParam ep = ExportParam.createEntryTemplateExportParam(analysisModelObj, dimensionCol, factorType, entryPro, curEntryPro);
                // The handler decides which columns the export has. getEntryValue then reads the
                // grid using exactly these columns, so the values line up with the header.
                List<ExcelColumn> columnList = handler.buildExcelColumnList(ep);
                // This is null when the grid is empty, and the parameters then carry a null table.
                TableValueSetter tableValueSetter = this.getEntryValue(columnList);
                ep.setTableValueSetter(tableValueSetter);
                return ep;
            } else {
                return ExportParam.createEntryTemplateExportParam(analysisModelObj, dimensionCol, factorType, entryPro, curEntryPro);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择模型。", "PADownLoadEntryTemplateFormPlugin_5", "fi-pa-formplugin", new Object[0]));
            return null;
        }
    }

    /**
     * Collects grid values for the given columns into a TableValueSetter, or returns null for an
     * empty grid. A partial selection exports only the selected rows, in the order getSelectRows
     * returns them. No selection, or a selection of every row, exports all rows in index order.
     * For example, with 5 rows, selecting rows 1 and 3 gives two rows, while selecting all 5 gives
     * the same output as selecting none.
     */
    private TableValueSetter getEntryValue(List<ExcelColumn> columnList) {
        int rowCount = this.getModel().getEntryRowCount("show_entry");
        if (rowCount <= 0) {
            return null;
        }

        EntryGrid entryGrid = this.getControl("show_entry");
        // 1. 获取用户选中的行（0-based）
        int[] selectRows = entryGrid.getSelectRows();

        // Column numbers become the setter's field names, and fillColumnValue adds values under
        // these same numbers.
        List<String> fieldList = columnList.stream().map(ExcelColumn::getNumber).collect(Collectors.toList());
        String[] fields = fieldList.toArray(new String[0]);
        TableValueSetter tableValueSetter = new TableValueSetter(fields);

        // 2. 判断选中行数是否介于0与总行数之间（不含0和总数）
        if (selectRows != null && selectRows.length > 0 && selectRows.length != rowCount) {
            // 3. 获取选中行数据（循环获取selectRows实际对应的行数据）
            for (int selectRowIndex : selectRows) {
                this.fillColumnValue(selectRowIndex, columnList, tableValueSetter);
            }
        } else {
            for (int index = 0; index < rowCount; ++index) {
                this.fillColumnValue(index, columnList, tableValueSetter);
            }
        }
        return tableValueSetter;
    }

    /**
     * Adds one grid row's value to the setter for each column. A column whose number equals its
     * property name takes the model value as it is. Otherwise the number is read as
     * "property.subfield", and the part after the dot is read from the referenced object. For
     * example, column "dim.number" on property "dim" writes that row's referenced number, or ""
     * when the reference is empty.
     */
    private void fillColumnValue(int rowIndex, List<ExcelColumn> columnList, TableValueSetter tableValueSetter) {
        // 对所有列获取
        for (ExcelColumn excelColumn : columnList) {
            String propertyName = excelColumn.getProperty().getName();
            String field = excelColumn.getNumber();

            Object value = this.getModel().getValue(propertyName, rowIndex);
            if (propertyName.equals(field)) {
                tableValueSetter.addField(field, new Object[]{value});
            } else {
                DynamicObject baseDataValue = (DynamicObject) value;
                if (baseDataValue == null) {
                    tableValueSetter.addField(field, new Object[]{""});
                } else {
                    String subField = field.split("\\.")[1];
                    String subValue = baseDataValue.getString(subField);
                    tableValueSetter.addField(field, new Object[]{subValue});
                }
            }
        }
    }

    /**
     * Downloads an empty import template built from the same parameters as the export, but without
     * grid values.
     */
    private void downLoadTemplate() {
        ShareFactorEntryExportHandler handler = new ShareFactorEntryExportHandler();
        ExportParam ep = this.createExportParam(false, handler);
        if (ep != null) {
            String url = handler.downloadTemplate(ep);
            this.getView().download(url);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded file is processed; any further URLs are ignored.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String)urls[0];
            ShareFactorEntryExportHandler handler = new ShareFactorEntryExportHandler();
            // Template mode skips reading the current grid values; here the parameters only check
            // the parent and describe the expected columns.
            ExportParam ep = this.createExportParam(false, handler);
            if (ep == null) {
                return;
            }

            ImportFile importFile = ImportFile.createAttachmentFile(url);
            // The import returns the parsed rows as the tuple's element and a map of error
            // messages as its value; failures are counted by map entry.
            ThreeValueTuple<String, Object, Map<Integer, List<String>>> tvp = handler.importData(importFile, ep);
            TableValueSetter tableValueSetter = (TableValueSetter) tvp.getElement();
            Map<Integer, List<String>> errorMessage = tvp.getValue();
            // Duplicates are resolved before insertion: grid rows that collide with file rows are
            // deleted, and earlier file rows that collide with later ones are dropped.
            TableValueSetter newTableValueSetter = this.deleteCombinationRepeat(tableValueSetter);

            int successCount = 0;
            // Rows are added without clearing the existing grid rows, unlike the function import,
            // which deletes them first.
            if (newTableValueSetter != null && newTableValueSetter.getCount() > 0) {
                AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
                abstractFormDataModel.beginInit();
                abstractFormDataModel.batchCreateNewEntryRow("show_entry", newTableValueSetter);
                abstractFormDataModel.endInit();
                getView().updateView("show_entry");
                successCount = newTableValueSetter.getCount();
            }

            // successCount counts only rows actually inserted after deduplication, so rows dropped
            // as duplicates count neither as successes nor as failures.
            int errorCount = errorMessage != null ? errorMessage.size() : 0;
            String message = String.format(ResManager.loadKDString("导入成功%1$s条，失败%2$s条。", "PADownLoadEntryTemplateFormPlugin_20", "fi-pa-formplugin", new Object[0]),
                    successCount, errorCount);
            // The summary and error details appear only when at least one error was reported; a
            // fully successful upload shows no message.
            if (errorCount > 0) {
                String exception = ResManager.loadKDString("存在导入异常数据。", "PADownLoadEntryTemplateFormPlugin_10", "fi-pa-formplugin", new Object[0]);
                message = message + exception;
                this.getView().showMessage(message, handler.showMessage(errorMessage), MessageTypes.Commit);
            }
        }

    }

    /**
     * Merges file rows into the grid so that each combination of period (for factor type "0") and
     * dimension values keeps one row. Every grid row and file row gets a comma-joined key and a
     * combined index: grid rows are 0..n-1 and file rows are n+i. For each key with several
     * indices, all but the last are removed, so a file row beats a grid row and a later file row
     * beats an earlier one. Grid duplicates are deleted in place, and the returned setter leaves
     * out the dropped file rows.
     */
    private TableValueSetter deleteCombinationRepeat(TableValueSetter fileData) {
        int childEntryRowCount = this.getModel().getEntryRowCount("show_entry");
        int fileDataCount = fileData.getCount();
        // When both sides are empty there is nothing to compare.
        if (childEntryRowCount < 1 && fileDataCount < 1) {
            return fileData;
        }

        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();

        // Factor type "0" makes the period id the first key part, matching the "0" set for the
        // period form in importDataByFunc.
        boolean isPeriodType = "0".equals(parentModel.getValue("factortype"));
        DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");

        //根据组合的字段值查询数字的行数组 <组合的字段值, 根据组合的字段值查询数字的行数组>
        Map<String, List<String>> combinationMap = new LinkedHashMap<>(1);
        for (int i = 0; i < childEntryRowCount; i++) {
            StringBuilder currentRowCombination = new StringBuilder();
            if (isPeriodType) {
                Long periodId = (Long) this.getModel().getValue("period_id", i);
                currentRowCombination.append(',').append(periodId);
            }

            for (DynamicObject o : dimensionCol) {
                // Property index 1 of each dimension row holds the dimension record whose type and
                // number are read below.
                DynamicObject dynamicObject = (DynamicObject) o.get(1);
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dynamicObject.getString("dimensiontype"));

                String dimensionNumber = dynamicObject.getString("number");
                Object value;
                // Base-data and assistant-data dimensions are compared by their "_id" field, while
                // other and enum dimensions are compared by their stored value. Any other type
                // aborts the merge with an exception.
                switch (dimensionType) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        value = getModel().getValue(dimensionNumber + "_id", i);
                        break;
                    case OTHER:
                    case DENUMS:
                        value = getModel().getValue(dimensionNumber, i);
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PADownLoadEntryTemplateFormPlugin_24", "fi-pa-formplugin", new Object[0]));

                }
                // For example, period 100 and dimension values 7 and "A" give ",100,7,A", and the
                // leading comma is stripped below to "100,7,A".
                currentRowCombination.append(',').append(value);
            }

            // An empty key arises only when there is neither a period part nor a dimension, and
            // such rows are not tracked.
            if (currentRowCombination.length() > 0) {
                String combinationKey = currentRowCombination.substring(1);
                List<String> combinationRowList = combinationMap.get(combinationKey);
                if (combinationRowList == null) {
                    combinationRowList = new ArrayList<>(1);
                }
                combinationRowList.add(String.valueOf(i));
                combinationMap.put(combinationKey, combinationRowList);
            }
        }

        for (int i = 0; i < fileDataCount; i++) {
            StringBuilder currentRowCombination = new StringBuilder();
            if (isPeriodType) {
                // File rows are read by the field "period" and by dimension number, not by the
                // "_id" fields used for grid rows. A file row matches a grid row only when both
                // produce the same key text.
                Long periodId = (Long) fileData.get("period", i);
                currentRowCombination.append(',').append(periodId);
            }

            for (DynamicObject o : dimensionCol) {
                DynamicObject dynamicObject = (DynamicObject) o.get(1);

                String dimensionNumber = dynamicObject.getString("number");
                Object value = fileData.get(dimensionNumber, i);
                currentRowCombination.append(',').append(value);
            }

            if (currentRowCombination.length() > 0) {
                String combinationKey = currentRowCombination.substring(1);
                List<String> combinationRowList = combinationMap.get(combinationKey);
                if (combinationRowList == null) {
                    combinationRowList = new ArrayList<>(1);
                }
                // Offsetting by the grid row count puts file rows after grid rows in every list;
                // for example, with 3 grid rows, file row 0 gets index 3.
                combinationRowList.add(String.valueOf(i + childEntryRowCount));
                combinationMap.put(combinationKey, combinationRowList);
            }
        }

        if (!combinationMap.isEmpty()) {
            List<String> deleteEntryIndexList = new ArrayList<>(childEntryRowCount);
            Set<String> filterTableIndexSet = new HashSet<>(combinationMap.size());

            // Example with 2 grid rows: grid row 1 and file rows 0 and 2 share one key, so the
            // list is ["1","2","4"]. Grid row 1 is deleted, index 2 is filtered out, and file row
            // 2 (index 4) is kept.
            for (Map.Entry<String, List<String>> entry : combinationMap.entrySet()) {
                List<String> combinationRowList = entry.getValue();
                // 重复行
                if (combinationRowList != null && combinationRowList.size() > 1) {
                    // 保留最后一行, 注释:导入文件默认从上到下，才能执行此逻辑
                    for (int i = 0; i < combinationRowList.size() - 1; i++) {
                        int rowIndex = Integer.parseInt(combinationRowList.get(i));
                        // 分录
                        if (rowIndex < childEntryRowCount) {
                            deleteEntryIndexList.add(combinationRowList.get(i));
                        }
                        // 导入行
                        else {
                            filterTableIndexSet.add(combinationRowList.get(i));
                        }
                    }
                }
            }

            // 删除分录重复行
            if (!deleteEntryIndexList.isEmpty()) {
                // 删除分录行
                int[] deleteIndexs = new int[deleteEntryIndexList.size()];
                for (int i = 0; i < deleteIndexs.length; i++) {
                    deleteIndexs[i] = Integer.parseInt(deleteEntryIndexList.get(i));
                }
                // All marked rows are removed by their original indices in one call, so the
                // collected indices stay valid.
                getModel().deleteEntryRows("show_entry", deleteIndexs);
            }

            // 导入文件中排除这些重复行
            if (!filterTableIndexSet.isEmpty()) {
                // File rows marked for removal are skipped, and every other row is copied column
                // by column into a new setter with the same fields.
                TableValueSetter newTableValue;
                String[] fields = fileData.getFields().toArray(new String[0]);
                newTableValue = new TableValueSetter(fields);
                for (int tableRowIndex = 0; tableRowIndex < fileDataCount; tableRowIndex++) {
                    // Membership is checked with the same offset string used when marking, so file
                    // row 0 with 3 grid rows is looked up as "3".
                    String indexStr = String.valueOf(tableRowIndex + childEntryRowCount);
                    if (!filterTableIndexSet.contains(indexStr)) {
                        int i = 0;
                        Object[] rowValue = new Object[fields.length];
                        for (String f : fields) {
                            rowValue[i++] = fileData.get(f, tableRowIndex);
                        }
                        newTableValue.addRow(rowValue);
                    }
                }
                return newTableValue;
            }
        }
        // When no file row was dropped, the original setter is returned unchanged, even if grid
        // rows were deleted.
        return fileData;
    }


}
