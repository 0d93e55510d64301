/*
 * Declares task-status callbacks, most keyed by a parent and sub-task id, and one
 * process-execution call.
 */
package kd.fi.pa.mservice;

import java.util.List;

import kd.bos.mservice.result.ServiceResult;

public interface PATaskArrangeService {

    void taskSuccess(Long parentTaskId, Long subTaskId, String subTaskNum);

    void taskFail(Long parentTaskId, Long subTaskId, String errMsg, boolean error);

    void subTaskNotify(Long parentTaskId, Long subTaskId);

    void taskPending(Long parentTaskId, String process);

    /**
     * Unlike the void callbacks, returns a ServiceResult carrying an Object payload.
     */
    ServiceResult<Object> executeProcess(String process, Long orgId, boolean flowNo, List<Long> employeeProcessIds);



}
