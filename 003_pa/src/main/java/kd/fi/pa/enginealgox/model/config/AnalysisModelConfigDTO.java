/*
 * Loads an analysis model record of entity pa_analysismodel by id through
 * BusinessDataServiceHelper.loadSingleFromCache. It wraps the record in table, dimension and
 * measure helper objects that other components read through the getters. It also asks
 * AccountHelper for a set of account ids based on the model's account dimension. All loading
 * happens in the constructor, so the getters only return what construction produced.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.helper.AccountHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;

public class AnalysisModelConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 1830493933685202977L;
    private final Long analysisModelId;
    private DynamicObject analysisModel;
    private AnalysisModelTable analysisModelTable;
    private AnalysisModelDimension analysisModelDimension;
    private AnalysisModelMeasure analysisModelMeasure;
    private Set<Long> accountPltype0Set;

    public AnalysisModelConfigDTO(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
        initConfig();
    }

    @Override
    public final void initConfig() {
        // Both checks use Assert.notNull: a null id is rejected before any load, and an id that
        // finds no record is rejected before the helpers are built from it.
        Assert.notNull(analysisModelId, "analysis model id must not be null");
        this.analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        Assert.notNull(analysisModel, "analysis model must not be null");
        this.analysisModelTable = new AnalysisModelTable(analysisModel);
        this.analysisModelDimension = new AnalysisModelDimension(analysisModel);
        this.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        // Runs last because it reads the account dimension from analysisModelDimension, which must
        // already be set.
        initAccountPltype0Set();
    }

    private void initAccountPltype0Set(){
        Dimension accountDim = analysisModelDimension.getAccountDim();
        this.accountPltype0Set = AccountHelper.queryAccountPltype0Set(accountDim);
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public AnalysisModelTable getAnalysisModelTable() {
        return analysisModelTable;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }

    public AnalysisModelMeasure getAnalysisModelMeasure() {
        return analysisModelMeasure;
    }

    public Set<Long> getAccountPltype0Set() {
        return accountPltype0Set;
    }
}
