/*
 * Stand-in for the task instance service of another application (cloud "macc", app "faf"), reached through
 * DispatchServiceHelper. Task instances are rows of faf_taskmanagement (metadata in stubs): request id, model,
 * the org/period pairs they work on (orgperiodentry), execstatus and their sub-tasks (entryentity with
 * subtaskstatus; codes 1 prepare, 2 doing, 3 done, 4 failed, 5 cancelled, as the callers' SubTaskInstStatusEnum).
 * Registering is refused with code "401" while a task of the model still runs (status 1/2) on one of the pairs,
 * and needs a confirm (code "201", then again with force) when a finished task of the same business key already
 * ran on one of them. A task's execstatus follows its sub-tasks.
 */
package kd.bos.host.service;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FAFTaskInstService {

    private static final String ENTITY = "faf_taskmanagement";
    private static final Object LOCK = new Object();

    public GenericServiceResult<String> registerTask(Long analysisModelId, Long requestId, List<Map<String, String>> orgPeriodList,
                                                     Long creatorId, boolean force, boolean testRegister, String businessKey,
                                                     String businessInfo, String execType) {
        Set<String> pairs = new HashSet<>();
        for (Map<String, String> orgPeriod : orgPeriodList) {
            pairs.add(orgPeriod.get("orgId") + "/" + orgPeriod.get("periodId"));
        }
        synchronized (LOCK) {
            String running = null;
            String done = null;
            for (DynamicObject task : BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("model", "=", analysisModelId)})) {
                boolean overlaps = task.getDynamicObjectCollection("orgperiodentry").stream()
                        .anyMatch(row -> pairs.contains(row.getLong("org_id") + "/" + row.getLong("period_id")));
                String status = task.getString("execstatus");
                if (overlaps && ("1".equals(status) || "2".equals(status))) {
                    running = task.getString("billno");
                } else if (overlaps && "3".equals(status) && businessKey != null && businessKey.equals(task.getString("businesskey"))) {
                    done = task.getString("billno");
                }
            }
            if (running != null) {
                return new GenericServiceResult<>(false, "401", String.format("任务%s正在处理所选组织和期间的数据，请等待其完成后再执行。", running), null);
            }
            if (done != null && !force) {
                return new GenericServiceResult<>(false, "201", String.format("任务%s已对所选组织和期间执行过，是否再次执行？", done), null);
            }
            if (testRegister) {
                return new GenericServiceResult<>(true, null, null, null);
            }
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            task.set("billno", "TM" + requestId);
            task.set("requestid", requestId);
            task.set("model_id", analysisModelId);
            task.set("creator", creatorId);
            task.set("createtime", new Date());
            task.set("execstatus", "1");
            task.set("exectype", execType);
            task.set("businesskey", businessKey);
            task.set("businessinfo", businessInfo);
            for (Map<String, String> orgPeriod : orgPeriodList) {
                DynamicObject row = task.getDynamicObjectCollection("orgperiodentry").addNew();
                row.set("org_id", Long.valueOf(orgPeriod.get("orgId")));
                row.set("period_id", Long.valueOf(orgPeriod.get("periodId")));
            }
            SaveServiceHelper.save(new DynamicObject[]{task});
            return new GenericServiceResult<>(true, null, null, task.getString("billno"));
        }
    }

    /** Adds the sub-tasks (subTaskIndex, subTaskName, subTaskStatus, uuid) to the task of the request. */
    public void batchRegisterSubTask(Long requestId, int subTaskCount, List<Map<String, Object>> subTaskInfoList) {
        synchronized (LOCK) {
            DynamicObject task = task(requestId);
            task.set("subtaskcount", task.getInt("subtaskcount") + subTaskCount);
            for (Map<String, Object> info : subTaskInfoList) {
                DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
                row.set("subtaskindex", info.get("subTaskIndex"));
                row.set("subtaskname", info.get("subTaskName"));
                row.set("subtaskstatus", info.get("subTaskStatus"));
                row.set("uuid", info.get("uuid"));
            }
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
    }

    /**
     * Sets status and comment of the sub-task at subTaskIndex; the task's status follows. When several runs
     * registered sub-tasks under one request (each indexed from 0), the first of that index whose status comes
     * before the new one gets it, as the runs go in order.
     */
    public void batchUpdateSubTask(Long requestId, int subTaskCount, int subTaskIndex, String subTaskStatus, String subTaskComment) {
        synchronized (LOCK) {
            DynamicObject task = task(requestId);
            DynamicObjectCollection subTasks = task.getDynamicObjectCollection("entryentity");
            List<DynamicObject> atIndex = subTasks.stream().filter(row -> row.getInt("subtaskindex") == subTaskIndex).collect(Collectors.toList());
            if (atIndex.isEmpty()) {
                throw new IllegalStateException("No sub-task " + subTaskIndex + " of request " + requestId);
            }
            int rank = Math.min(Integer.parseInt(subTaskStatus), 3);
            DynamicObject subTask = atIndex.stream().filter(row -> Integer.parseInt(row.getString("subtaskstatus")) < rank).findFirst().orElse(atIndex.get(0));
            subTask.set("subtaskstatus", subTaskStatus);
            subTask.set("subtaskcomment", subTaskComment);
            Set<String> statuses = subTasks.stream().map(row -> row.getString("subtaskstatus")).collect(Collectors.toSet());
            String status = statuses.contains("4") ? "4" : statuses.contains("5") ? "5" : statuses.equals(Collections.singleton("3")) ? "3"
                    : statuses.equals(Collections.singleton("1")) ? "1" : "2";
            task.set("execstatus", status);
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
    }

    private static DynamicObject task(Long requestId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("requestid", "=", requestId)});
        if (task == null) {
            throw new IllegalStateException("No task instance of request " + requestId);
        }
        return task;
    }
}
