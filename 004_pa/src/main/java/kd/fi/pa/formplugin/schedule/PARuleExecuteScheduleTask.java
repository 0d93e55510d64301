/*
 * Scheduled job that reads a JSON parameter naming sync-data parameter records, runs rule
 * calculation for the matching records and hands the resulting execution logs to the task engine.
 * execute first checks the input through validate and then loads the records through
 * PASyncDataParamHelper for the rule-execute operation. Records whose model gets a non-empty
 * string from ValidatorTipsUtil.isModelNewVersion are disabled and dropped. The rest are parsed
 * into DataProcessDTO entries. Each entry is period-checked when its model requires it, then
 * turned into a parameter map for PAExecutorHelper.processRuleExecute, and all gathered logs go to
 * a single TaskInst at the end.
 */
package kd.fi.pa.formplugin.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.dto.DataProcessDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.enums.ExecuteOperationEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PASyncDataParamHelper;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

/**
 * 同步平台数据定时任务，执行规则计算
 **/

public class PARuleExecuteScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PARuleExecuteScheduleTask.class);

    /**
     * Key in the scheduler's parameter map whose value is the JSON string; both validate and
     * execute read it.
     */
    private static final String PARAM_KEY = "syncdataparam";

    /**
     * 执行定时任务
     *
     * @param requestContext 请求上下文
     * @param map            参数Map
     * @throws KDException 异常信息
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info(String.format("[FI-PA] RuleExecute ScheduleTask execute success! map:%s", map));
        // validate rejects a null or empty map, a missing JSON string, or a "number" field other
        // than pa_syncdataparam, and the job then ends with only an info log.
        if (!validate(map)) {
            logger.info("[FI-PA] RuleExecute ScheduleTask validate error!");
            return;
        }
        // 解析JSON字符串参数
        Map<String, Object> paramMap = JSON.parseObject((String) map.get(PARAM_KEY),
                new TypeReference<Map<String, Object>>() {
                });
        // Guards the parsed map before its "id" value is read for the record query.
        if (paramMap == null) {
            logger.error(String.format("[FI-PA] RuleExecute the input parameter is null, requestParam:{%s}, paramKey:{%s}",
                    map, PARAM_KEY));
            return;
        }
        // 查询同步数据参数
        Map<Object, DynamicObject> syncDataParamMap =
                PASyncDataParamHelper.querySyncDataParam((Long) paramMap.get("id"), ExecuteOperationEnum.RULE_EXECUTE.getCode());
        // Collects the keys of records to disable; sized to the record count because at most every
        // record can be marked.
        final List<Object> paramIds = new ArrayList<>(syncDataParamMap.size());
        for (Map.Entry<Object, DynamicObject> entry : syncDataParamMap.entrySet()) {
            final Long analysisModelId = entry.getValue().getLong("model_id");
            // The model ids here come from each record's model_id field, and a non-empty tips
            // string for the model marks the record for disabling.
            if (StringUtils.isNotEmpty(ValidatorTipsUtil.isModelNewVersion(analysisModelId))) {
                // 新版模型的参数需要禁用
                paramIds.add(entry.getKey());
            }
        }
        // Marked records are saved with enable set to "0" and removed from syncDataParamMap, so
        // they take no part in this run or in later parsing.
        if (!paramIds.isEmpty()) {
            // 禁用该参数
            final DynamicObject[] banSyncDataParamDys = BusinessDataServiceHelper.load(paramIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("pa_syncdataparam"));
            for (DynamicObject dy : banSyncDataParamDys) {
                // Removal works only if the loaded record's id equals the key querySyncDataParam
                // used for that record.
                syncDataParamMap.remove(dy.get("id"));
                dy.set("enable", "0");
            }
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("pa_syncdataparam"), banSyncDataParamDys);
            logger.info("[FI-PA] RuleExecute ScheduleTask saveEnable success!");
        }
        List<ExecutionLogDTO> executionLogDTOList = new ArrayList<>();
        // Only the records left after disabling are parsed into entries, each carrying a system,
        // model, org set, period set, date range and business plan and rule.
        List<DataProcessDTO> dataProcessDTOList = DataProcessDTO.batchParseSyncDataParam(syncDataParamMap.values());
        for (DataProcessDTO dataProcessDTO : dataProcessDTOList) {
            Long analysisSystemId = dataProcessDTO.getAnalysisSystemId();
            Long analysisModelId = dataProcessDTO.getAnalysisModelId();
            Set<Long> orgIdSet = dataProcessDTO.getOrgIdSet();
            Set<Long> periodIdSet = dataProcessDTO.getPeriodIdSet();
            Date startDate = dataProcessDTO.getStartDate();
            Date endDate = dataProcessDTO.getEndDate();
            Long businessPlanId = dataProcessDTO.getBusinessPlanId();
            Long businessRuleId = dataProcessDTO.getBusinessRuleId();
            // 模型是否需要校验期间状态
            boolean validatePrePeriod = FormPluginUtil.validatePrePeriodStatus(analysisModelId);
            // 检查期间的状态
            if (validatePrePeriod && !PeriodServiceHelper.batchCheckPeriod(analysisModelId, orgIdSet, periodIdSet)) {
                // An entry is skipped when its model requires period checking and batchCheckPeriod
                // fails for its orgs and periods; the other entries still run.
                logger.info("[FI-PA] RuleExecute periodManager check failed");
                continue;
            }
            Map<String, Object> logParamMap = new HashMap<>(10);
            logParamMap.put("systemId", analysisSystemId);
            logParamMap.put("modelId", analysisModelId);
            logParamMap.put("orgIds", orgIdSet);
            if (periodIdSet != null && !periodIdSet.isEmpty()) {
                // Only the first element the set's iterator returns is sent as startPeriodId; for
                // a null or empty set the key is left out.
                logParamMap.put("startPeriodId", periodIdSet.iterator().next());
            }
            logParamMap.put("rangeStartDate", startDate);
            logParamMap.put("rangeEndDate", endDate);
            logParamMap.put("businessPlanId", businessPlanId);
            logParamMap.put("businessRuleId", businessRuleId);
            // Every map this job builds has executionType fixed to "2".
            logParamMap.put("executionType", "2");
            try {
                // A failure in one entry is logged by the catch below and the loop goes on, so the
                // logs of the other entries are still collected.
                List<ExecutionLogDTO> logDTOList = PAExecutorHelper.processRuleExecute(logParamMap);
                executionLogDTOList.addAll(logDTOList);
            } catch (Exception e) {
                logger.error(String.format("[FI-PA] RuleExecute processRuleExecute occur an error, exception:%s", e));
            }
        }
        // Nothing reaches the engine when no entry produced logs, whether all were skipped, all
        // failed, or no records were found.
        if (executionLogDTOList.isEmpty()) {
            logger.error("[FI-PA] RuleExecute executionLogDTOList is empty");
            return;
        }
        // One TaskInst with a freshly generated global id covers every log from this run.
        TaskInst taskInst = new TaskInst(false, DB.genGlobalLongId());
        TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
        taskExecuteEngineService.work(executionLogDTOList, taskInst);
    }

    /**
     * 校验参数
     */
    private boolean validate(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        final String syncDataParam = (String) map.get(PARAM_KEY);
        if (StringUtils.isEmpty(syncDataParam)) {
            return false;
        }
        // The same string is parsed again in execute; here only its "number" field is checked, and
        // it must be exactly pa_syncdataparam.
        Map<String, Object> resultMap = JSON.parseObject(syncDataParam,
                new TypeReference<Map<String, Object>>() {
                });
        String number = (String) resultMap.get("number");
        if (StringUtils.isEmpty(number) || !"pa_syncdataparam".equals(number)) {
            return false;
        }
        return true;
    }

}
