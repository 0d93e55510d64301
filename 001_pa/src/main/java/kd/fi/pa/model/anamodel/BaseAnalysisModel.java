/*
 * Common base for the analysis model views. It holds the pa_analysismodel DynamicObject, passed in
 * directly or loaded by id, and the database type parsed from its databasetype field during
 * construction. Subclasses read analysisModelDy in their own init, which runs only after this
 * constructor has finished.
 */
package kd.fi.pa.model.anamodel;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.ModelDatabaseType;

/**
 * 分析模型基础类
 */
public class BaseAnalysisModel implements Serializable {
    private static final long serialVersionUID = 639040964224896988L;

    protected DynamicObject analysisModelDy;
    private ModelDatabaseType databaseType;

    public BaseAnalysisModel(DynamicObject analysisModelDy) {
        if (analysisModelDy == null) {
            throw new KDBizException("analysis model must not be null");
        }
        this.analysisModelDy = analysisModelDy;
        this.init();
    }

    public BaseAnalysisModel(Long analysisModelId) {
        analysisModelDy = BaseAnalysisModel.queryAssertExist(analysisModelId);
        this.init();
    }

    private void init() {
        databaseType = ModelDatabaseType.getEnum(analysisModelDy.getString("databasetype"));
    }

    /**
     * Throws a KDBizException for a null or zero id, and another when the cached load returns
     * null.
     */
    public static DynamicObject queryAssertExist(Long analysisModelId) {
        if (analysisModelId == null || analysisModelId == 0L) {
            throw new KDBizException("analysis model id must not be null");
        }

        DynamicObject analysisModel= BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if (analysisModel == null) {
            throw new KDBizException("analysis model id not exist");
        }

        return analysisModel;
    }

    /**
     * 分析模型是否使用ck
     * @return 是否使用ck
     */
    public boolean isUseCk() {
        // Compares the type parsed once at construction, so later edits to the DynamicObject's
        // databasetype are not seen here.
        return ModelDatabaseType.CK == databaseType;
    }

    public DynamicObject getAnalysisModelDy() {
        return analysisModelDy;
    }

    public ModelDatabaseType getDatabaseType() {
        return databaseType;
    }

}
