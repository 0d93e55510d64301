/*
 * Checks whether an analysis model can be used and returns a localized message for the first
 * failing check, or null when every check passes.
 */
package kd.fi.pa.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.ModelVersionEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class ValidatorTipsUtil {

    /**
     * 是否为新模型校验(如果不为新模型 给出提示)
     * @return
     */
    public static String isModelNewVersion(Long analysisModelId) {
        // Checks run in order: the model must still exist, must have a version property whose
        // value equals the new-version code, and must have its data table built; the property
        // lookup comes first, so a model type without that field gets the upgrade message.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,"pa_analysismodel");
        if(analysisModel == null){
            return ResManager.loadKDString("分析模型已不存在，请重新选择。","ValidatorTipsUtil_0",
                    "fi-pa-formplugin");
        }
        IDataEntityProperty versionField = analysisModel.getDynamicObjectType().getProperties().get("version");
        if (versionField == null || !ModelVersionEnum.new_version.getCodeStr().equals(analysisModel.getString("version"))) {
            return ResManager.loadKDString("该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。","ValidatorTipsUtil_1",
                    "fi-pa-formplugin");
        }
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
        if(!analysisModelTable.isTableCreated()){
            return ResManager.loadKDString("该模型还没有数据表，请先建表。","ValidatorTipsUtil_2", "fi-pa-formplugin");
        }
        return null;
    }
}
