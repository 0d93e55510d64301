/*
 * Runs a profitability analysis execution record according to its execution mode, and only
 * write-off, adjust, amortize and undo-amortize modes do any work. The object from
 * ExecutorLog.getInstance() gets the execution log id first, and the flows read it back to link
 * their detail rows and result entries to this run. Write-off runs in one transaction that is
 * rolled back and rethrown on any error. Adjust handles each business id in turn, keeps going
 * after failures, saves result entries, and then rethrows the last failure. Amortize and undo set
 * status codes on the period records before the work, during it (one transaction per record) and
 * after it.
 */
package kd.fi.pa.engine.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionResultAdjustEntryDTO;
import kd.fi.pa.engine.action.AdjustAction;
import kd.fi.pa.engine.action.AmortizeAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.action.OnceWriteOffAction;
import kd.fi.pa.engine.action.UndoAmortizeAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.AdjustRule;
import kd.fi.pa.engine.model.AmortizeRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.helper.AmortizeHelper;
import kd.fi.pa.helper.PALogHelper;

public class PaExecutor {

    public static final Log logger = LogFactory.getLog(PaExecutor.class);

    public void execute(ExecutionLogDTO executionLog) {
        logger.info("[FI-PA] execute begin, executionLog: {}", SerializationUtils.toJsonString(executionLog));
        Long execLogId = executionLog.getId();
        ExecutorLog log = ExecutorLog.getInstance();
        // This must be set before any flow runs, because adjustExecute and amortizeExecute read it
        // back through log.getLogId().
        log.setLogId(execLogId);
        ExecutionModeEnum executionMode = executionLog.getExecutionMode();
        switch (executionMode) {
            case writeOff:
                char writeOffType = executionLog.getWriteOffType();
                // In write-off mode, only the single-rule and single-adjust write-off types are
                // executed, and any other type returns without doing anything.
                if (WriteOffTypeEnum.SINGLE_RULE.getCode() == writeOffType
                        || WriteOffTypeEnum.SINGLE_ADJUST.getCode() == writeOffType) {
                    onceWriteOffExecute(executionLog, log);
                }
                break;
            case adjust:
                adjustExecute(executionLog, log);
                break;
            case Amortize:
            case UndoAmortize:
                amortizeExecute(executionMode, executionLog, log);
                break;
            default:
                break;
        }
        logger.info("[FI-PA] execute end");
    }

    public void onceWriteOffExecute(ExecutionLogDTO executionLog, ExecutorLog log) {
        // Rule creation and the action's writes share one transaction handle, so marking rollback
        // on any exception undoes them together before the error is wrapped in a KDBizException
        // that keeps the original message.
        try (TXHandle h = TX.required("onceWriteOffExecute")) {
            long beginTime = System.currentTimeMillis();
            try {
                IRule rule = RuleServiceFactory.getWriteOffRuleOnce().createModel(executionLog);
                new OnceWriteOffAction().execute(rule, log);
            } catch (Exception e) {
                h.markRollback();
                logger.error("[FI-PA] OnceWriteOff execute error, data rolled back", e);
                throw new KDBizException(e, new ErrorCode("fi.pa.business.executor.onceWriteOff", e.getMessage()));
            } finally {
                // The elapsed milliseconds are logged whether the write-off succeeded or failed.
                long endTime = System.currentTimeMillis();
                logger.info(String.format("[FI-PA] OnceWriteOffExecute time consuming %d", endTime - beginTime));
            }
        }

    }

    public void adjustExecute(ExecutionLogDTO executionLog, ExecutorLog log) {
        long beginTime = System.currentTimeMillis();
        List<Long> businessIdList = executionLog.getBusinessIdList();
        // getBusinessIdList must not be null, because its size sets both the result list capacity
        // and the number of global ids generated.
        List<ExecutionResultAdjustEntryDTO> adjustEntryDTOList = new ArrayList<>(businessIdList.size());
        // One id is generated per business id up front, so index i pairs businessIdList[i] with
        // adjustLogIdArr[i].
        long[] adjustLogIdArr = DB.genGlobalLongIds(businessIdList.size());
        Exception exc = null;
        for (int i = 0; i < businessIdList.size(); i++) {
            Long businessId = businessIdList.get(i);
            long adjustLogId = adjustLogIdArr[i];
            try {
                log.setRuleExecutionLogId(adjustLogId);
                // The adjust log row is written with SUCCESS before the rule runs, and the catch
                // block later switches it to the failure status if any step throws.
                AdExecutionLogDTO dto =
                        new AdExecutionLogDTO(adjustLogId, executionLog.getId(), businessId,
                                PASyncLogStatusEnum.SUCCESS, new Date(), null, null);
                dto.setDetailTime(System.currentTimeMillis());
                PALogHelper.createAdExecutionSingleLog(dto);
                IRule adjustRule = RuleServiceFactory.getAdjustRule().createModel(businessId);
                // createAction returns an action only for an AdjustRule, so any other rule type is
                // skipped here, and its log row stays SUCCESS.
                IPaAction currentAction = createAction(adjustRule);
                if (currentAction != null) {
                    currentAction.execute(adjustRule, log);
                }
            } catch (Exception e) {
                logger.error("[FI-PA] Adjust execute error, data rolled back", e);
                // No transaction is opened here: this item's failure is recorded and the loop goes
                // on. For example, with ids [10, 20] where 20 fails, 10 keeps SUCCESS, 20 becomes
                // FAILURE, and both still get result entries.
                PALogHelper.updateExecuteAdjustLogStatus(adjustLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
                exc = e;
            } finally {
                // The finally block adds a result entry for every business id, whether it failed
                // or not.
                adjustEntryDTOList.add(new ExecutionResultAdjustEntryDTO(businessId));
            }
        }
        long endTime = System.currentTimeMillis();
        logger.info(String.format("[FI-PA] AdjustExecute time consuming %d", endTime - beginTime));
        try {
            PALogHelper.createResultAdjustEntry(log.getLogId(), adjustEntryDTOList);
        } catch (Exception ex) {
            // A failure while saving result entries is only logged, so it cannot hide the adjust
            // exception thrown below.
            logger.error("[FI-PA] save result adjust entry error", ex);
        }
        if (exc != null) {
            // exc holds only the last failure, so earlier ones appear only in the error log.
            throw new KDBizException(exc, new ErrorCode("fi.pa.business.executor.adjustExecute", exc.getMessage()));
        }
    }

    public void amortizeExecute(ExecutionModeEnum execModel, ExecutionLogDTO executionLog, ExecutorLog log) {
        List<Long> bizIds = executionLog.getBusinessIdList();
        String subLogType = "";
        // subLogType "0" marks amortize and "1" marks undo for createAmortizeExecLog, and status
        // "1" is written on every requested id before any work starts.
        if (execModel == ExecutionModeEnum.Amortize) {
            subLogType = "0";
            AmortizeHelper.updateExecStatus("1", bizIds);
        } else {
            subLogType = "1";
            AmortizeHelper.updateUndoStatus("1", bizIds);
        }
        // 创建摊销执行明细 并获取bizId与logId的映射
        Map<Long, Long> bizIdMap = PALogHelper.createAmortizeExecLog(log.getLogId(), subLogType, bizIds);
        // An empty map means no detail rows were created, so every id gets "3", the same code that
        // failures get below, and nothing is loaded or run.
        if (bizIdMap.isEmpty()) {
            if (execModel == ExecutionModeEnum.Amortize) {
                AmortizeHelper.updateExecStatus("3", new ArrayList<>(bizIds));
            } else {
                AmortizeHelper.updateUndoStatus("3", new ArrayList<>(bizIds));
            }
            return;
        }
        // These maps go from period record id to amortize detail log id, so the final step can
        // update both the record status and the log status.
        Map<Long, Long> successMap = new HashMap<>(8);
        Map<Long, Long> failMap = new HashMap<>(8);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("pa_amortizeperiod");
        // Only records that load from pa_amortizeperiod are processed, because the loop runs over
        // bizDynArr and not over bizIds.
        DynamicObject[] bizDynArr = BusinessDataServiceHelper.load(bizIds.toArray(new Long[0]), entityType);
        for (DynamicObject dyn : bizDynArr) {
            AmortizeDataModel amortizeDataModel = new AmortizeDataModel(dyn);
            Long id = (Long) dyn.getPkValue();
            // Each record gets its own transaction, so a failure rolls back only that record's
            // writes while the others still commit.
            try (TXHandle h = TX.required("pa.amortize.execute")) {
                long beginTime = System.currentTimeMillis();
                try {
                    Long amorLogId = bizIdMap.get(id);
                    IPaAction action = null;
                    if (execModel == ExecutionModeEnum.Amortize) {
                        action = new AmortizeAction(log.getLogId(), amorLogId, amortizeDataModel);
                    } else {
                        action = new UndoAmortizeAction(log.getLogId(), amorLogId, amortizeDataModel);
                    }
                    action.execute();
                    // A record goes into successMap only after its action returns without
                    // throwing.
                    successMap.put(id, amorLogId);
                } catch (Exception e) {
                    h.markRollback();
                    failMap.put(id, bizIdMap.get(id));
                    logger.error("[FI-PA] amortize execute error, data rolled back", e);
                } finally {
                    long endTime = System.currentTimeMillis();
                    logger.info(String.format("[FI-PA] amortizeExecute time consuming: %d ms", endTime - beginTime));
                }

            }
        }

        // After the loop, successes get "2" and failures get "3", each on both the record and its
        // detail log, all in one transaction that is rolled back and rethrown if any update fails.
        try (TXHandle h = TX.required("pa.amortize.executelog")) {
            try {
                if (!successMap.isEmpty()) {
                    if (execModel == ExecutionModeEnum.Amortize) {
                        AmortizeHelper.updateExecStatus("2", new ArrayList<>(successMap.keySet()));
                    } else {
                        AmortizeHelper.updateUndoStatus("2", new ArrayList<>(successMap.keySet()));
                    }
                    AmortizeHelper.updateLogStatus("2", new ArrayList<>(successMap.values()));
                }
                if (!failMap.isEmpty()) {
                    if (execModel == ExecutionModeEnum.Amortize) {
                        AmortizeHelper.updateExecStatus("3", new ArrayList<>(failMap.keySet()));
                    } else {
                        AmortizeHelper.updateUndoStatus("3", new ArrayList<>(failMap.keySet()));
                    }
                    AmortizeHelper.updateLogStatus("3", new ArrayList<>(failMap.values()));
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("[FI-PA] update bill status log error, data rolled back", e);
                throw new KDBizException(e, new ErrorCode("fi.pa.business.executor.amortizeExecute", e.getMessage()));
            }
        }

        // 全部失败时 抛出异常
        if (failMap.size() == bizDynArr.length) {
            // The error is thrown only when every loaded record failed. For example, with 3
            // records and 1 failure, the method returns normally with the statuses set.
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS);
        }
    }

    /**
     * Maps a rule to the action that runs it: an AdjustRule yields a new AdjustAction, and every
     * other rule yields null.
     */
    private IPaAction createAction(IRule rule) {
        if (rule instanceof AdjustRule) {
            return new AdjustAction();
        } else if (rule instanceof AmortizeRule) {

        }
        return null;
    }
}
