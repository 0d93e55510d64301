/*
 * Stand-in for the data fetch scheduling service of another application (cloud "macc", app "faf"), reached
 * through DispatchServiceHelper. Fetching is that application's own job, so the stand-in records each request
 * as a row of faf_servicerequest (metadata in stubs: request id, service, method, parameters as JSON, creator,
 * time) and reports it as the callers read it: ErrorCode "success" with the request id as the message.
 */
package kd.bos.host.service;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FAFFetchDataScheduleService {

    /** Syncs the model's data of the orgs and period named by the params (orgIdSet, periodId, analysisModelId...). */
    public ErrorCode createSyncDataTask(Map<String, Object> params) {
        if (params.get("analysisModelId") == null || params.get("periodId") == null || params.get("orgIdSet") == null) {
            return new ErrorCode("error", "analysisModelId, periodId and orgIdSet are required");
        }
        return record("FAFFetchDataScheduleService", "createSyncDataTask", JSON.toJSONString(params));
    }

    /** Fetches the data of the given sync parameters (pa_syncdataparam id -> record); the ids are recorded. */
    public ErrorCode createManageDataViewTask(Map<Object, DynamicObject> syncDataParams) {
        return record("FAFFetchDataScheduleService", "createManageDataViewTask", JSON.toJSONString(syncDataParams.keySet()));
    }

    static ErrorCode record(String service, String method, String params) {
        long requestId = DB.genGlobalLongId();
        DynamicObject request = BusinessDataServiceHelper.newDynamicObject("faf_servicerequest");
        request.set("requestid", requestId);
        request.set("service", service);
        request.set("method", method);
        request.set("params", params);
        request.set("creator", RequestContext.get().getCurrUserId());
        request.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{request});
        return new ErrorCode("success", String.valueOf(requestId));
    }
}
