/*
 * doTaskJob opens a transaction and chooses a rule model and action from the log's write-off type.
 * It runs the action with an ExecutorLog set to the log's id. A failure marks the transaction for
 * rollback and becomes a failed result rather than an exception. It has no stage handling of its
 * own, unlike the adjustment task.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.action.BatchWriteOffAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.action.OnceWriteOffAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enums.WriteOffTypeEnum;

/**
 * Runs the write-off of one execution log in one transaction: a batch write-off of the log's
 * model, org and period, or the single write-off of one rule's or one adjustment's earlier run.
 */
public class PABusinessSimpleOffTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(PABusinessSimpleOffTask.class);

    /**
     * Execution log being written off; its id and write-off type, and the whole DTO, feed the rule
     * model.
     */
    private final ExecutionLogDTO executionLogDTO;

    public PABusinessSimpleOffTask(Serializable taskKey, ExecutionLogDTO executionLogDTO) {
        super(taskKey);
        this.executionLogDTO = executionLogDTO;
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleOffTask doTaskJob begin simpleTask:%s", this));
        ExecutorLog log = ExecutorLog.getInstance();
        log.setLogId(executionLogDTO.getId());
        // The handle named pa.business.writeoff is closed by try-with-resources only after the
        // inner catch has run, so a rollback mark is in place before it closes.
        try (TXHandle h = TX.required("pa.business.writeoff")) {
            try {
                WriteOffTypeEnum writeOffType = WriteOffTypeEnum.getEnum(executionLogDTO.getWriteOffType());
                IRule rule;
                IPaAction action;
                // BATCH picks the batch rule and action. Any other type known to WriteOffTypeEnum
                // picks the single write-off. A code that getEnum maps to null throws here and
                // ends as a failed result in the catch below.
                if (writeOffType == WriteOffTypeEnum.BATCH) {
                    rule = RuleServiceFactory.getBatchWriteOffRule().createModel(executionLogDTO);
                    action = new BatchWriteOffAction();
                } else if (writeOffType != null) {
                    rule = RuleServiceFactory.getWriteOffRuleOnce().createModel(executionLogDTO);
                    action = new OnceWriteOffAction();
                } else {
                    throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "unknown write-off type: " + executionLogDTO.getWriteOffType());
                }
                action.execute(rule, log);
                taskResult = BusinessTaskResult.succeed();
            } catch (Exception e) {
                // markRollback comes first, so nothing written in this transaction is kept, even
                // though no exception leaves the method.
                h.markRollback();
                this.onException(e);
                taskResult = BusinessTaskResult.failed(e);
            }
        }
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleOffTask doTaskJob end simpleTask:%s", this));
        return taskResult;
    }

    @Override
    protected boolean onException(Throwable exception) {
        logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSimpleOffTask Msg=%s", exception.getMessage()), exception);
        return super.onException(exception);
    }
}
