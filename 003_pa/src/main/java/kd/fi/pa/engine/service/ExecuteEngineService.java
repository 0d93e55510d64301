/*
 * Runs one execution request through PaExecutor and tracks it in an execution log. It generates
 * the log id, persists the log and optionally takes a per-model task lock. It then rejects
 * ClickHouse-backed models, runs the executor and records PROCESSING and then SUCCESS or FAILURE
 * on the log. Every failure after the log is created is written to the log with a remark and
 * rethrown as KDBizException. The lock is released in a finally block once the guarded section is
 * entered.
 */
package kd.fi.pa.engine.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.executor.PaExecutor;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class ExecuteEngineService extends AbstractEngineService {
    private static final Log logger = LogFactory.getLog(ExecuteEngineService.class);

    @Override
    public void work(ExecutionLogDTO executionLogDTO) {
        logger.info("[FI-PA] ExecuteEngineService work begin");
        List<ExecutionLogDTO> executionLogDTOList = Collections.singletonList(executionLogDTO);
        // logId is read back from the DTO after this call, so id generation has to happen before
        // the log is created and before any status update.
        PALogHelper.genExecutionLogId(executionLogDTOList);

        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        // A null result counts as a failed insert; only an exception is thrown here, and no status
        // is written.
        if (executionLogArr == null) {
            logger.error("[FI-PA] Create ExecutionLog failed");
            throw new KDBizException("Create ExecutionLog failed");
        }
        Long logId = executionLogDTO.getId();

        // A null flag means locking is on by default; only an explicit false skips the lock.
        boolean needLock = executionLogDTO.getNeedLock() == null || executionLogDTO.getNeedLock();
        ModelTaskLock taskLock = needLock ? createTaskLock(executionLogDTO) : null;
        String lockErrorMsg = "Get model task lock failed, please try later";
        // This checks for an existing holder so the call fails fast instead of waiting. It throws
        // before the try block, so the finally unlock does not run on this path.
        if (taskLock != null && taskLock.existsLock()) {
            logger.error("[FI-PA] Get model task lock failed");
            PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(), lockErrorMsg, lockErrorMsg);
            throw new KDBizException(lockErrorMsg);
        }

        try {
            // With no lock the work runs directly; otherwise tryLock is given 5 * 1000 = 5000 as
            // its wait limit.
            if (taskLock == null || taskLock.tryLock(5 * 1000)) {
                try {
                    Long analysisModelId = executionLogDTO.getAnalysisModel();
                    AnalysisModelTable modelTable = new AnalysisModelTable(analysisModelId);
                    // This check comes before PROCESSING is written, so a ClickHouse model goes
                    // straight to FAILURE through the catch below, with the localized message as
                    // its remark.
                    if (modelTable.isUseCk()) {
                        String errMessage = ResManager.loadKDString("分析模型的数据库类型是ClickHouse，不支持数据调整和冲销。", "ExecuteEngineService_1", "fi-pa-business", new Object[0]);
                        throw new KDBizException(errMessage);
                    }
                    PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.PROCESSING.getCodeString());

                    PaExecutor paExecutor = new PaExecutor();
                    paExecutor.execute(executionLogDTO);
                    PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.SUCCESS.getCodeString());
                } catch (Exception ex) {
                    String remark = StringUtils.isNotEmpty(ex.getMessage()) ? ex.getMessage()
                            : ResManager.loadKDString("执行异常，请在monitor平台中搜索“[FI-PA] Execute error”查看原因。", "ExecuteEngineService_0", "fi-pa-business", new Object[0]);
                    PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(), remark, remark);
                    logger.error("[FI-PA] Execute error!", ex);
                    throw new KDBizException(remark);
                }
            } else {
                logger.error("[FI-PA] Get model task lock failed");
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(), lockErrorMsg, lockErrorMsg);
                throw new KDBizException(lockErrorMsg);
            }
        } finally {
            if (taskLock != null) {
                taskLock.unlock();
            }
        }
        logger.info("[FI-PA] ExecuteEngineService work end");
    }

    /**
     * With multi-org share the lock key is the model plus the mode descriptor; otherwise it also
     * includes the org ids and start period.
     */
    private ModelTaskLock createTaskLock(ExecutionLogDTO logDTO) {
        String taskLockKeyDesc = PAExecutorHelper.buildTaskLockKeyDesc(logDTO.getExecutionMode());
        boolean includeMultiOrgShare = logDTO.isIncludeMultiOrgShare();
        if (includeMultiOrgShare) {
            return ModelTaskLock.create(logDTO.getAnalysisModel(), taskLockKeyDesc);
        } else {
            return ModelTaskLock.create(logDTO.getAnalysisModel(), logDTO.getOrgIds(), logDTO.getStartPeriod(), taskLockKeyDesc);
        }
    }
}
