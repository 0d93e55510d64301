/*
 * Contract each import/export proxy fulfils: supplying the analysis model for a form view, and
 * building export rows for chosen fields with caller parameters.
 */
package kd.fi.pa.formplugin.excel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;

public interface ExcelImportProxy {
    // 返回分析模型信息
    AnalysisModelDTO getAnalysisModelDTO(IFormView view);
    // 返回导出数据
    List<List<Object>> getExportData(final IFormView view, final List<IDataEntityProperty> exportFieldProps, final Map<String, Object> customParam);
}
