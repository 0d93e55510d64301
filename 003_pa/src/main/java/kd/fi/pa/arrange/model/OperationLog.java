/*
 * Builds a new pa_operationlog record for one operation on a process instance. The operator is
 * taken from the current request's user rather than a parameter, and the caller is left to save
 * the record.
 */
package kd.fi.pa.arrange.model;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.OperationEnum;

/**
 * 操作日志模型类
 */
public class OperationLog {

    public static DynamicObject getOperationLogDyn(Long instanceId, OperationEnum operationEnum, Date operateTime, String remark) {
        DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("pa_operationlog");
        opLog.set("instance", instanceId);
        opLog.set("operation", operationEnum.getCode());
        opLog.set("operatetime", operateTime);
        opLog.set("operator", RequestContext.get().getCurrUserId());
        opLog.set("remark", remark);
        return opLog;
    }

}
