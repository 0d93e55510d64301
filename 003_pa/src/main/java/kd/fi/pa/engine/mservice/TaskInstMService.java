package kd.fi.pa.engine.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Client of the task instance service of the financial analysis platform (cloud macc, app faf),
 * which registers a task per model, org and period so that runs on the same data are seen, and
 * tracks the progress of its sub-tasks.
 */
public class TaskInstMService {

    /**
     * All calls are dispatched by method name as a string, so argument order must match the remote
     * method's parameters exactly.
     */
    private static final String CLOUD_ID = "macc";
    private static final String APP_ID = "faf";
    private static final String SERVICE_NAME = "FAFTaskInstService";

    private TaskInstMService() {
    }

    /**
     * Registers a task instance under requestId. A failed result carries a code: "201" asks the
     * user to confirm (then call again with force), "401" only informs.
     *
     * @param orgPeriodList one map per org with "orgId" and "periodId"
     * @param testRegister  only check whether the task could be registered
     */
    @SuppressWarnings("unchecked")
    public static GenericServiceResult<String> registerTask(Long analysisModelId, Long requestId,
                                                            List<Map<String, String>> orgPeriodList, Long creatorId,
                                                            boolean force, boolean testRegister, String businessKey,
                                                            String businessInfo, String execType) {
        // The cast is unchecked: a remote result of another type fails only when used, and the
        // String type argument is never checked at runtime.
        return (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME,
                "registerTask", analysisModelId, requestId, orgPeriodList, creatorId, force, testRegister,
                businessKey, businessInfo, execType);
    }

    /**
     * Registers the sub-tasks of a task instance; each map holds subTaskIndex, subTaskName,
     * subTaskStatus and uuid.
     */
    public static void batchRegisterSubTask(Long requestId, int subTaskCount, List<Map<String, Object>> subTaskInfoList) {
        // Returns nothing, so the caller gets no confirmation of the registration here.
        DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, "batchRegisterSubTask",
                requestId, subTaskCount, subTaskInfoList);
    }

    /**
     * Sets the status (SubTaskInstStatusEnum code) and comment of the sub-task at subTaskIndex.
     */
    public static void batchUpdateSubTask(Long requestId, int subTaskCount, int subTaskIndex, String subTaskStatus,
                                          String subTaskComment) {
        // Addresses the sub-task by index among subTaskCount sub-tasks of the request.
        DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, "batchUpdateSubTask",
                requestId, subTaskCount, subTaskIndex, subTaskStatus, subTaskComment);
    }
}
