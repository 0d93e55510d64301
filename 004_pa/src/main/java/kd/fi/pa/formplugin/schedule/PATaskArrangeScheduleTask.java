/*
 * Scheduled job that takes the same JSON parameter as the rule-execution job but starts task
 * arrangements instead of rules. After validate accepts the map, execute loads the sync-data
 * parameter records for the process-execute operation. It then batch-loads the pa_taskarrangement
 * record that each one names in process_id. For each record whose period resolves, it runs a
 * TaskScheduleStartExecutor in AUTO mode over the adjusted periods.
 */
package kd.fi.pa.formplugin.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.ExecuteTypeEnum;
import kd.fi.pa.arrange.task.TaskScheduleStartExecutor;
import kd.fi.pa.dto.DataProcessDTO;
import kd.fi.pa.enums.ExecuteOperationEnum;
import kd.fi.pa.helper.PASyncDataParamHelper;

/**
 * 同步平台数据定时任务，执行任务编排
 **/
public class PATaskArrangeScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PATaskArrangeScheduleTask.class);
    
    /**
     * Key in the scheduler's parameter map holding the JSON string; read by both validate and
     * execute.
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
        logger.info(String.format("[FI-PA] TaskArrange ScheduleTask execute success! map:%s", map));
        if (!validate(map)) {
            logger.info("[FI-PA] TaskArrange ScheduleTask validate error!");
            return;
        }
    
        // 解析JSON字符串参数
        Map<String, Object> paramMap = JSON.parseObject((String) map.get(PARAM_KEY),
                new TypeReference<Map<String, Object>>() {
                });
        // Guards the parsed map before its "id" value is used to query the records.
        if (paramMap == null) {
            logger.error(String.format("[FI-PA] TaskArrange the input parameter is null, requestParam:{%s}, paramKey:{%s}",
                    map, PARAM_KEY));
            return;
        }
        
        // 查询同步数据参数
        Map<Object, DynamicObject> syncDataParamMap =
                PASyncDataParamHelper.querySyncDataParam((Long) paramMap.get("id"), ExecuteOperationEnum.PROCESS_EXECUTE.getCode());
    
        // 批量加载任务编排
        Set<Long> arrangeIds =
                syncDataParamMap.values().stream()
                        .map(x -> x.getLong("process_id"))
                        .collect(Collectors.toSet());
        // Ids are collected into a set, so an arrangement named by several records is loaded once;
        // the map is later read with processId boxed to Long.
        Map<Object, DynamicObject> taskArrangementMap = BusinessDataServiceHelper.loadFromCache(arrangeIds.toArray(),
                "pa_taskarrangement");
    
        
        for (DynamicObject syncDataParam : syncDataParamMap.values()) {
            long processId = syncDataParam.getLong("process_id");
    
            // getPeriodId works out the period from the record and its arrangement; a null result
            // skips that record without any log.
            Long periodId = DataProcessDTO.getPeriodId(syncDataParam, taskArrangementMap.get(processId));
            if (periodId != null) {
                List<Long> adjustPeriodIds = DataProcessDTO.getAdjustPeriodId(taskArrangementMap.get(processId), periodId);
                
                // The adjusted period list from getAdjustPeriodId is passed to the executor, and
                // exec is called for each record in turn.
                TaskScheduleStartExecutor executor = new TaskScheduleStartExecutor(processId, adjustPeriodIds, ExecuteTypeEnum.AUTO, null, true);
                executor.exec();
            }
        }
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
        Map<String, Object> resultMap = JSON.parseObject(syncDataParam,
                new TypeReference<Map<String, Object>>() {
                });
        String number = (String) resultMap.get("number");
        // Same acceptance rule as the rule-execution job: the parsed "number" field must equal
        // pa_syncdataparam.
        return !StringUtils.isEmpty(number) && "pa_syncdataparam".equals(number);
    }
    
}
