/*
 * Runs the amortization for the documents of one analysis model. It builds a single
 * ExecutionLogDTO describing the whole batch and passes it to the execute engine service, which
 * does the work. An empty or null document list fails with KDBizException before any log is built.
 */
package kd.fi.pa.amortize;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;

class AmortizeThread implements Runnable{
    private static final Log logger = LogFactory.getLog(AmortizeThread.class);
    private final List<DynamicObject> amortizeDynList;
    private final ExecutionModeEnum execModel;

    AmortizeThread(ExecutionModeEnum execModel, List<DynamicObject> amortizeDynList) {
        this.amortizeDynList = amortizeDynList;
        this.execModel = execModel;
    }

    @Override
    public void run() {
        // Throwing here stops the run before the log is built or the engine is called.
        if (amortizeDynList == null || amortizeDynList.isEmpty()) {
            logger.error("[FI-PA]: AmortizeThread -- amortizeDynList is null.");
            throw  new KDBizException("[FI-PA]: AmortizeThread -- amortizeDynList is null.");
        }

        ExecutionLogDTO executionLog = buildLogDTO(execModel);
        // buildLogDTO returns null only for an empty list, which the check above already rules
        // out.
        if(executionLog == null ){
            logger.error("[FI-PA]: AmortizeThread -- executionLog is null.");
        }else{
            ExecuteEngineService executeEngineService = (ExecuteEngineService) EngineServiceFactory.getExecuteEngineService();
            executeEngineService.work(executionLog);
        }
    }

    /**
     * 构建执行日志
     */
    private ExecutionLogDTO buildLogDTO(ExecutionModeEnum execModel) {
        ExecutionLogDTO dto = null;
        // System and model are taken from the first document only; when called from AmortizeTask,
        // all documents in the list share one model because they were grouped by model.id.
        Optional<DynamicObject> optional = amortizeDynList.stream().findFirst();
        if (optional.isPresent()) {
            DynamicObject amortizeObj = amortizeDynList.get(0);

            //业务ID
            List<Long> bizIds = amortizeDynList.stream().map( p -> (Long)p.getPkValue()).collect(Collectors.toList());
            //创建日志基本信息
            dto = new ExecutionLogDTO();
            // Business ids and org ids each hold one entry per document, in list order. Org ids
            // are not deduplicated, and both casts require Long values.
            dto.setBusinessIdList(bizIds);
            dto.setAnalysisSystem(amortizeObj.getLong("system.id"));
            dto.setAnalysisModel(amortizeObj.getLong("model.id"));
            //执行组织
            dto.setOrgIds(amortizeDynList.stream().map( p -> (Long)p.get("org.id")).toArray(Long[]::new));
            //期间
            dto.setItemClassTypeField("bd_period");
            //执行时间
            dto.setExecutionTime(new Date());
            //明细时间
            dto.setDetailTime(System.currentTimeMillis());
            //执行模式
            dto.setExecutionMode(execModel);
            //执行状态
            dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
            //执行类型
            dto.setExecutionType(ExecutionTypeEnum.MANUAL.getCode());
            //包含多组织分摊
            dto.setIncludeMultiOrgShare(true);
        }

        return dto;
    }
}
