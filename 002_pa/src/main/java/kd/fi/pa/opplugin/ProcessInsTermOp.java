/*
 * Terminates process instances. At transaction start, each instance's data fetch, business rule
 * and rule group node logs give request ids, and any matching task management rows in execstatus 1
 * or 2 make the instance stopping; otherwise it fails at once with end time and duration. At
 * transaction end the stored states are checked again, the bills are saved and a termination entry
 * is logged. If no bill is stopping and the first bill's batch has nothing executing, stopping or
 * pending, the first not-executed instance of that batch is started.
 */
package kd.fi.pa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrange.enums.OperationEnum;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.task.TaskScheduleStartExecutor;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.validator.ProcessInsTermValidator;

/**
 * 流程实例-终止
 */

public class ProcessInsTermOp extends AbstractOperationServicePlugIn {
    /**
     * Used only to log the stack trace when beginOperationTransaction fails.
     */
    private static final Log logger = LogFactory.getLog(ProcessInsTermOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("executestate");
        fieldKeys.add("billno");
        // The fail branch reads starttime and writes endtime and costtime, so these fields must be
        // loaded too.
        fieldKeys.add("starttime");
        fieldKeys.add("endtime");
        fieldKeys.add("costtime");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProcessInsTermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        try {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject bill : dataEntities) {
                // Reset for each bill. It stays null when no node log has one of the three node
                // types.
                Map<Object, DynamicObject> taskManageMentMap = null;
                long instanceId = bill.getLong("id");
                // 查询节点日志,判断流程是否有步骤执行中
                Map<Object, DynamicObject> nodeLogMap = BusinessDataServiceHelper.loadFromCache(
                        "pa_nodelog",
                        new QFilter[]{new QFilter("instance", "=", instanceId)});
                // Request ids come only from data fetch, business rule and rule group node logs,
                // and a repeated request id is listed twice.
                List<Long> requestIdList = new ArrayList<>(nodeLogMap.size());
                for (DynamicObject dynObj : nodeLogMap.values()) {
                    String nodeType = dynObj.getString("nodetype");
                    if (TaskNodeTypeEnum.DATA_FETCH.getCode().equals(nodeType)
                            || TaskNodeTypeEnum.BUSINESS_RULE.getCode().equals(nodeType)
                            || TaskNodeTypeEnum.RULE_GROUP.getCode().equals(nodeType)) {
                        requestIdList.add(dynObj.getLong("requestid"));
                    }
                }
                // 查询自定义任务进度中是否仍有自定义任务在运行中
                if (!requestIdList.isEmpty()) {
                    // This runs only when there is at least one request id, so an empty in filter
                    // is never sent.
                    taskManageMentMap = BusinessDataServiceHelper.loadFromCache("faf_taskmanagement", new QFilter[]{
                            new QFilter("requestid", "in", requestIdList).and("execstatus", "in", new String[]{"1","2"})});
                }
                // A null map and an empty map both lead to the fail branch, so an instance with no
                // matching task rows fails at once.
                if (taskManageMentMap != null && !taskManageMentMap.isEmpty()) {// 如果步骤执行中,则置为终止中
                    bill.set("executestate", ExecuteStateEnum.STOPPING.getCode());
                } else {// 如果步骤不在执行中,直接置为失败
                    bill.set("executestate", ExecuteStateEnum.EXECUTE_FAIL.getCode());
                    //耗时处理
                    Date startTime = bill.getDate("starttime");
                    // Stopping instances get no end time here. For a failed instance, endtime is
                    // now and costtime is the helper's text for the span from starttime to now.
                    Date endTime = new Date();
                    bill.set("endtime", endTime);
                    bill.set("costtime", ProcessDataHelper.calcDurationText(startTime, endTime));
                }
            }
        } catch (Exception ex) {
            // Any exception is logged at info with its stack trace and then rethrown as a
            // KDBizException that carries only the message, which ends the operation.
            logger.info("[FI-PA-PROCESSINSTANCE]: ProcessInsTermOp" + Arrays.toString(ex.getStackTrace()));
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        // With no bills there is nothing to check, save or start.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }

        Set<Long> idSet = Arrays.stream(dataEntities).map(x -> x.getLong("id")).collect(Collectors.toSet());
        //此处进行类似乐观锁验证实例状态是否已经被改变
        DynamicObjectCollection query = QueryServiceHelper.query("pa_processinstance", "executestate",
                new QFilter[]{new QFilter("id", "in", idSet)
                        .and("executestate", "in", new String[]{ExecuteStateEnum.EXECUTING.getCode(),
                                ExecuteStateEnum.UN_EXECUTING.getCode(),
                                ExecuteStateEnum.PENDING.getCode(),
                                ExecuteStateEnum.STOPPING.getCode()})});
        // Storage still holds the states from before termination, so each id must be executing,
        // not executed, pending or stopping. Example: with 2 ids where one failed in the meantime,
        // the query returns 1 row and the operation throws.
        if (query.size() != idSet.size()) {
            throw new KDBizException(ResManager.loadKDString("终止操作异常，请重新执行。", "ProcessInsTermOp_0", "fi-pa-opplugin", new Object[0]));
        }
        // Saves the STOPPING or EXECUTE_FAIL state chosen for each bill at transaction start.
        SaveServiceHelper.update(dataEntities);

        //保存日志
        ProcessDataHelper.saveOpLog(idSet, OperationEnum.TERMINATION, "");

        // 可能需要唤醒同批次下一个未执行的实例
        long id = dataEntities[0].getLong("id");
        // If any bill is now stopping, no next instance is started in this call.
        boolean stopping = Stream.of(dataEntities).map(x -> x.getString("executestate"))
                .anyMatch(obj -> ExecuteStateEnum.STOPPING.getCode().equals(obj));
        // The batch and process come from the first bill's instance only. The other bills in the
        // call are not used for this.
        DynamicObject instance = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_processinstance");
        String batchno = instance.getString("batchno");
        if (!stopping && StringUtils.isNotEmpty(batchno)) {
            // This runs after the save, so the instances that just failed no longer count as
            // executing. The next instance starts only when nothing in the batch is executing,
            // stopping or pending.
            boolean exists = QueryServiceHelper.exists("pa_processinstance",
                    new QFilter[]{new QFilter("process", "=", instance.getLong("process.id"))
                                    .and("batchno", "=", batchno)
                                    .and("executestate","in", new String[]{ExecuteStateEnum.EXECUTING.getCode(),ExecuteStateEnum.STOPPING.getCode(),ExecuteStateEnum.PENDING.getCode()})});
            if (!exists) {
                Map<Object, DynamicObject> instanceMap = BusinessDataServiceHelper.loadFromCache("pa_processinstance", "id",
                        new QFilter[]{new QFilter("process", "=", instance.getLong("process.id"))
                                .and("batchno", "=", batchno).and("executestate", "=", ExecuteStateEnum.UN_EXECUTING.getCode())},
                        "period");
                // The query is ordered by period and the first value of the map is taken. If no
                // instance is waiting to run, nothing starts.
                Optional<DynamicObject> instanceOp = instanceMap.values().stream().findFirst();
                if (instanceOp.isPresent()) {
                    TaskScheduleStartExecutor executor = new TaskScheduleStartExecutor(instanceOp.get().getLong("id"));
                    executor.setDesignerStart(true);
                    // The result of exec is not checked here.
                    executor.exec();
                }
            }
        }
    }
}
