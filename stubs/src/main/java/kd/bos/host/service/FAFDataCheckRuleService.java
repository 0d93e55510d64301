/*
 * Stand-in for the data check service of another application (cloud "macc", app "faf"), reached through
 * DispatchServiceHelper. Running the check rules is that application's own job (it writes the reports,
 * faf_datacheckreport, under the batch number), so the stand-in records the request in faf_servicerequest and
 * reports it as the callers read it: ErrorCode "success" with the batch number as the message.
 */
package kd.bos.host.service;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.ErrorCode;

public class FAFDataCheckRuleService {

    /** Checks the model's data of the orgs and period (orgIdSet, periodId, analysisModelId) with checkRuleIds. */
    public ErrorCode createDataCheckRuleTask(Map<String, Object> params) {
        Object rules = params.get("checkRuleIds");
        if (!(rules instanceof Collection) || ((Collection<?>) rules).isEmpty()) {
            return new ErrorCode("error", "No check rule given");
        }
        return FAFFetchDataScheduleService.record("FAFDataCheckRuleService", "createDataCheckRuleTask", JSON.toJSONString(params));
    }
}
