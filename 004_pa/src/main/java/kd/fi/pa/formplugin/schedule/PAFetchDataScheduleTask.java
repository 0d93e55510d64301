/*
 * Runs as a scheduled fetch-data job. The job parameter syncdataparam is a JSON string whose
 * number must be pa_syncdataparam and whose id selects the sync data parameters to run. Parameters
 * whose analysis model is an old version are loaded, set to disabled, saved and removed from the
 * set. The remaining parameters, keyed by primary key, are handed to a remote macc service that
 * creates the fetch tasks.
 */
package kd.fi.pa.formplugin.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.enums.ExecuteOperationEnum;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PASyncDataParamHelper;

/**
 * 取数定时任务
 */
public class PAFetchDataScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PAFetchDataScheduleTask.class);
    private static final String PARAM_KEY = "syncdataparam";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info(String.format("[FI-PA] FetchData ScheduleTask execute success! map:%s", map));
        // Any failed check ends the job with only a log entry; nothing is disabled or dispatched.
        if (!validate(map)) {
            logger.info("[FI-PA] FetchData ScheduleTask validate error!");
            return;
        }
        Map<String, Object> paramMap = JSON.parseObject((String) map.get(PARAM_KEY),
                new TypeReference<Map<String, Object>>() {});
        if (null == paramMap) {
            logger.error(String.format("[FI-PA] FetchData the input parameter is null, requestParam:{%s}, paramKey:{%s}", map, PARAM_KEY));
            return;
        }

        //获取能执行的参数数据
        Map<Object, DynamicObject> syncDataParamMap = PASyncDataParamHelper.querySyncDataParam(((Long) paramMap.get("id")), ExecuteOperationEnum.FETCH_DATA.getCode());
        List<Object> paramIds = new ArrayList<>(syncDataParamMap.size());
        //旧版本模型的参数需停用
        for (Map.Entry<Object, DynamicObject> entry : syncDataParamMap.entrySet()) {
            Long analysisModelId = entry.getValue().getLong("model_id");
            // A non-empty message marks the model as old, and that parameter's key is queued for
            // disabling.
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                paramIds.add(entry.getKey());
            }
        }
        if (!paramIds.isEmpty()) {
            // Full objects are loaded so the enable flag can be changed and saved. Each one is
            // also removed from the map so that it is not dispatched.
            DynamicObject[] banSyncDataParamDys = BusinessDataServiceHelper.load(paramIds.toArray(), MetadataServiceHelper.getDataEntityType("pa_syncdataparam"));
            for (DynamicObject dy : banSyncDataParamDys) {
                syncDataParamMap.remove(dy.get("id"));
                dy.set("enable", "0");
            }
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("pa_syncdataparam"), banSyncDataParamDys);
            logger.info("[FI-PA] FetchData ScheduleTask saveEnable success!");
        }

        // The remaining map is passed as the single argument. If every parameter was disabled, an
        // empty map is still sent.
        DispatchServiceHelper.invokeBizService("macc", "faf", "FAFFetchDataScheduleService", "createManageDataViewTask", new Object[]{syncDataParamMap});
    }

    /**
     * Returns true only when the map is non-empty, syncdataparam is a non-empty string and its
     * parsed number equals pa_syncdataparam. The same JSON is parsed here and again in execute.
     */
    private boolean validate(Map<String, Object> map) {
        if (map != null && !map.isEmpty()) {
            String syncDataParam = (String) map.get(PARAM_KEY);
            if (StringUtils.isEmpty(syncDataParam)) {
                return false;
            }
            Map<String, Object> resultMap = JSON.parseObject(syncDataParam, new TypeReference<Map<String, Object>>() {});
            String number = (String) resultMap.get("number");
            if (!StringUtils.isEmpty(number) && "pa_syncdataparam".equals(number)) {
                return true;
            }
        }
        return false;
    }

}
