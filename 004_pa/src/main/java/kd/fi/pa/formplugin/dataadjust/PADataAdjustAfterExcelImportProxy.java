/*
 * Supplies the Excel import and export hooks for the after-adjustment entry of a data-adjust form.
 * getAnalysisModelDTO pairs the parent form's chosen adjustment type id with the analysis model
 * key that was passed to the form as a custom show parameter. getExportData picks one summary card
 * row by the index found in customMap and turns that card's after-adjustment rows into export
 * rows.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.fi.pa.formplugin.excel.ExcelImportHelper;
import kd.fi.pa.formplugin.excel.ExcelImportProxy;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;

public class PADataAdjustAfterExcelImportProxy implements ExcelImportProxy {
    /**
     * Key under which the caller puts, in customMap, the zero-based index of the summary entry row
     * whose card is exported.
     */
    public static final String SUMMARY_CARD_INDEX_KEY ="summaryCardIndex";
    @Override
    public AnalysisModelDTO getAnalysisModelDTO(IFormView parentView) {
        if(parentView == null) {
            return null;
        }
        //  所建的模型
        Object analysisModelPk = parentView.getFormShowParameter().getCustomParam("ANALYSISMODELPK");
        DynamicObject dataAdjustType = (DynamicObject)parentView.getModel().getValue("dataadjusttype");
        // Stays null when no adjustment type is selected, so AnalysisModelDTO.create then receives
        // a null id together with the model key.
        Long adjustTypeId = null;
        if(dataAdjustType != null) {
            adjustTypeId = (Long)dataAdjustType.getPkValue();
        }
        return AnalysisModelDTO.create(adjustTypeId, analysisModelPk);
    }

    @Override
    public List<List<Object>> getExportData(IFormView parentView, List<IDataEntityProperty> properties, Map<String, Object> customMap) {
        if(parentView == null) {
            return Collections.emptyList();
        }
        // The value is unboxed as the argument to get, so customMap must hold an Integer under
        // this key.
        Integer index = (Integer) customMap.get(SUMMARY_CARD_INDEX_KEY);
        DynamicObject summaryCard = parentView.getModel().getEntryEntity("summaryentry").get(index);
        DynamicObjectCollection dynamicObjectCollection = summaryCard.getDynamicObjectCollection("afteradjustentry");
        // Fields of the after-adjustment entry carry the suffix "_p", so a property named amount
        // is read from the row field amount_p.
        return ExcelImportHelper.buildExportData(dynamicObjectCollection, properties, (dyn,p)->{
            return dyn.get(p.getName() + "_p");
        });
    }
}
