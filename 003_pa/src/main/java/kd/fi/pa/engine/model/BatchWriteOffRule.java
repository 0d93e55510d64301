/*
 * Builds a batch write-off rule from an execution log. It loads the analysis model from the cache
 * and fails with a BUSINESS error when the model is missing. It then takes the log's first org and
 * its start period. Building from a record id is refused by the base class.
 */
package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;

/**
 * 批量冲销规则：按模型、组织、期间冲销已业务处理的数据，取自执行日志参数。
 */
public class BatchWriteOffRule extends AbstractRule {

    private static final long serialVersionUID = -1968411366297451085L;

    private DynamicObject analysisModel;

    private Long orgId;

    private Long currentPeriodId;

    @Override
    public BatchWriteOffRule createModel(ExecutionLogDTO executionLog) {
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(executionLog.getAnalysisModel(), "pa_analysismodel");
        if (analysisModelDy == null) {
            // The BUSINESS code marks this message as one meant for the user, not a technical
            // failure.
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, "analysis model not found: " + executionLog.getAnalysisModel());
        }
        BatchWriteOffRule rule = new BatchWriteOffRule();
        rule.setAnalysisModel(analysisModelDy);
        // The write-off form always runs for one org.
        Long[] orgIds = executionLog.getOrgIds();
        // Null or empty org ids give a null org; with several ids only the first is kept, e.g.
        // [11, 12] gives 11.
        rule.setOrgId(orgIds == null || orgIds.length == 0 ? null : orgIds[0]);
        // The log's start period becomes the period whose data is written off.
        rule.setCurrentPeriodId(executionLog.getStartPeriod());
        return rule;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }
}
