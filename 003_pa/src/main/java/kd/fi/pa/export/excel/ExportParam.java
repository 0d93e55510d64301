package kd.fi.pa.export.excel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * Parameters of an Excel export, template download or import: the analysis model, the chosen
 * dimensions, the entry whose rows are exchanged, and for an export the data itself.
 */
public class ExportParam {

    // 分析模型
    private DynamicObject analysisModelObj;
    // 所选维度（多选基础资料行）
    private DynamicObjectCollection dimensionCol;
    // 导入导出的分录属性
    private IDataEntityProperty entryProp;
    // 导出的单据数据
    private DynamicObject[] datas;
    // 导出的分录数据
    private TableValueSetter tableValueSetter;

    /**
     * The model record as passed in; both factories set it.
     */
    public DynamicObject getAnalysisModelObj() {
        return analysisModelObj;
    }

    /**
     * Set only by createEntryTemplateExportParam; null for a share factor exchange.
     */
    public DynamicObjectCollection getDimensionCol() {
        return dimensionCol;
    }

    /**
     * Holds the curEntryProp argument of createEntryTemplateExportParam, not its entryProp; null
     * for a share factor exchange.
     */
    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    /**
     * Returns the array itself, not a copy. It is null unless the param came from
     * createShareFactorExportParam.
     */
    public DynamicObject[] getDatas() {
        return datas;
    }

    public TableValueSetter getTableValueSetter() {
        return tableValueSetter;
    }

    /**
     * The only setter: the table rows are attached after construction, while the other fields are
     * fixed by the factories.
     */
    public void setTableValueSetter(TableValueSetter tableValueSetter) {
        this.tableValueSetter = tableValueSetter;
    }

    /**
     * For the share factor entry dialog: rows are exchanged with the dialog's entry (curEntryProp),
     * whose source is the share factor's entry (entryProp). The factor type and entryProp are not
     * kept: nothing reads them.
     */
    public static ExportParam createEntryTemplateExportParam(DynamicObject analysisModelObj, DynamicObjectCollection dimensionCol,
            String factorType, IDataEntityProperty entryProp, IDataEntityProperty curEntryProp) {
        ExportParam param = new ExportParam();
        param.analysisModelObj = analysisModelObj;
        param.dimensionCol = dimensionCol;
        // Stores the dialog's entry, so getEntryProp names the entry whose rows are written and
        // read.
        param.entryProp = curEntryProp;
        return param;
    }

    /**
     * For the whole share factors' Excel exchange (template, export, import): the model and, for an
     * export, the chosen factors with their rows.
     */
    public static ExportParam createShareFactorExportParam(DynamicObject analysisModelObj, DynamicObject[] datas) {
        ExportParam param = new ExportParam();
        param.analysisModelObj = analysisModelObj;
        // dimensionCol and entryProp stay null here, so handlers for this param must not need
        // them.
        param.datas = datas;
        return param;
    }
}
