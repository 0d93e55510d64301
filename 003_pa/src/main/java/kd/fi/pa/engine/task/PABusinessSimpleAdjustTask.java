/*
 * doTaskJob builds the adjustment rule model from the bill's key and passes it to AdjustAction.
 * Along with the model it passes an ExecutorLog pointed at both log ids. Stage changes drive the
 * status of the adjustment log row: processing with a start time while running, the result's own
 * status when finished, and failure when failed or terminated.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.action.AdjustAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.helper.PALogHelper;

/**
 * Posts one adjustment bill and keeps its adjustment execution log (pa_adexeclog) in step. As in
 * the synchronous executor, no transaction wraps the action, so the bill's reset status that the
 * action saves on failure stays.
 */
public class PABusinessSimpleAdjustTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(PABusinessSimpleAdjustTask.class);

    /**
     * Row of the adjustment execution log whose status this task writes; also set as the rule
     * execution log id on the ExecutorLog.
     */
    private final Long adjustLogId;

    /**
     * Primary key of the adjustment bill that the rule model is built from.
     */
    private final Long adjustPk;

    /**
     * Execution log id given to the ExecutorLog before the action runs.
     */
    private final Long executeLogId;

    public PABusinessSimpleAdjustTask(Serializable taskKey, Long adjustLogId, Long adjustPk, Long executeLogId) {
        super(taskKey);
        this.adjustLogId = adjustLogId;
        this.adjustPk = adjustPk;
        this.executeLogId = executeLogId;
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleAdjustTask doTaskJob begin simpleTask:%s", this));
        long beginTime = System.currentTimeMillis();
        // Both ids are set on the ExecutorLog before the action receives it.
        ExecutorLog log = ExecutorLog.getInstance();
        log.setLogId(executeLogId);
        log.setRuleExecutionLogId(adjustLogId);
        try {
            IRule adjustRule = RuleServiceFactory.getAdjustRule().createModel(adjustPk);
            new AdjustAction().execute(adjustRule, log);
            taskResult = BusinessTaskResult.succeed();
        } catch (Exception e) {
            this.onException(e);
            taskResult = BusinessTaskResult.failed(e);
        }
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleAdjustTask doTaskJob end, time consuming %d", System.currentTimeMillis() - beginTime));
        return taskResult;
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        switch (newStageCode) {
            case STAGE_RUNNING:
                // Running writes PROCESSING together with the current time in milliseconds.
                PALogHelper.updateExecuteAdjustLogStatus(adjustLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(), System.currentTimeMillis());
                break;
            case STAGE_FINISHED:
                // The result set by doTaskJob decides the status, so a caught failure is written
                // here as the failed result's log status.
                PALogHelper.updateExecuteAdjustLogStatus(adjustLogId, taskResult.getLogStatus());
                break;
            case STAGE_FAILED:
            case STAGE_TERMINATED:
                PALogHelper.updateExecuteAdjustLogStatus(adjustLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean onException(Throwable exception) {
        logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSimpleAdjustTask Msg=%s", exception.getMessage()), exception);
        // Logs with this task's tag, then leaves the return value to the parent.
        return super.onException(exception);
    }
}
