/*
 * Adapts Excel import and export for the amortization-period child page. getAnalysisModelDTO walks
 * two views up to the pa_amortizeperiod bill and loads its analysis model. It then reshapes the
 * field list: the organization dimension field is removed, a required row-sequence integer is put
 * first, and measure fields are made optional. getExportData turns the entryentity rows of the
 * given parent view into export rows, with one value per requested property.
 */
package kd.fi.pa.formplugin.amortizeperiod;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.formplugin.excel.ExcelImportHelper;
import kd.fi.pa.formplugin.excel.ExcelImportProxy;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * 摊销事项子单据传参适配
 */
public class AmortizePeriodExcelImportProxy implements ExcelImportProxy {

    @Override
    public AnalysisModelDTO getAnalysisModelDTO(IFormView parentView) {
        // Returns null whenever the view chain, the data entity, its type name or its model
        // reference does not fit, so the caller gets no DTO instead of an exception.
        if(parentView == null){
            return null;
        }

        IFormView parentParentView = parentView.getParentView();
        if (parentParentView == null) {
            return null;
        }

        IDataModel parentParentModel = parentParentView.getModel();
        DynamicObject dataEntity = parentParentModel.getDataEntity(true);
        if (dataEntity == null) {
            return null;
        }

        // The grandparent's entity must be a pa_amortizeperiod bill; the name is compared ignoring
        // case.
        if (!"pa_amortizeperiod".equalsIgnoreCase(dataEntity.getDataEntityType().getName())) {
            return null;
        }

        // 获取 单据的 分析模型
        DynamicObject modelObj = (DynamicObject) dataEntity.get("model");
        if (modelObj == null) {
            return null;
        }

        // The bill's model reference supplies only its primary key; the full analysis model is
        // loaded from cache by that key.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelObj.getPkValue(), "pa_analysismodel");

        // 根据分析模型 初始化AnalysisModelDTO
        AnalysisModelDTO analysisModelDTO = new AnalysisModelDTO(analysisModel);

        // 模型字段
        List<IDataEntityProperty> modelFields = analysisModelDTO.getModelFields();

        // 清除组织维度对应的字段
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
        Dimension dim = analysisModelDimension.getOrgDim();
        // Removes every field whose name matches the org dimension number, ignoring case.
        modelFields.removeIf(p -> p.getName().equalsIgnoreCase(dim.getNumber()));

        //添加 行序号
        IntegerProp prop = new IntegerProp();
        prop.setName("amortseq");
        prop.setDisplayName(new LocaleString(ResManager.loadKDString("待摊行序号", "AmortizePeriodExcelImportProxy_0", "fi-pa-formplugin", new Object[0])));
        prop.setMustInput(true);
        prop.setScale(0);
        // Index 0 puts the sequence column ahead of all model fields. Scale 0 keeps it a whole
        // number, and it is also registered as must-input on the DTO.
        modelFields.add(0, prop);
        analysisModelDTO.addMustInputProp("amortseq");

        // 修改金额字段非必填
        for (String mea: analysisModelDTO.getMeasures().keySet()) {
            // Each measure key is removed from the must-input set, so the amount columns are no
            // longer listed as required.
            analysisModelDTO.getMustInputProps().remove(mea);
        }

        return analysisModelDTO;
    }

    @Override
    public List<List<Object>> getExportData(IFormView parentView, List<IDataEntityProperty> properties, Map<String, Object> customMap) {
        if (parentView == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection dynamicObjectCollection = parentView.getModel().getEntryEntity(
                "entryentity");
        // Each row's value is read by property name, so the requested properties must match entry
        // field names. A null parent view yields an empty list.
        return ExcelImportHelper.buildExportData(dynamicObjectCollection, properties,
                (dyn, p) -> dyn.get(p.getName()));
    }
}
