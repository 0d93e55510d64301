/*
 * Resumes held process instances. At transaction start the state is set to executing in memory. At
 * transaction end the stored state is checked to be still pending, the bills are saved, a
 * cancel-pending log entry is written, and the first bill's instance is passed to the task
 * schedule executor.
 */
package kd.fi.pa.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrange.enums.OperationEnum;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.task.TaskScheduleStartExecutor;
import kd.fi.pa.validator.ProcessInsUnPendingValidator;

/**
 * 流程实例-取消暂挂
 */

public class ProcessInsUnPendingOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // id and executestate are loaded because the later steps read and write them.
        fieldKeys.add("id");
        fieldKeys.add("executestate");
        fieldKeys.add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the unpending validator is added, and super is not called.
        e.addValidator(new ProcessInsUnPendingValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // This changes the bill in memory only. It is saved after the check in
            // endOperationTransaction.
            bill.set("executestate", ExecuteStateEnum.EXECUTING.getCode());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // Empty input returns before the query and before the executor, which reads the first
        // bill.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }

        Set<Long> idSet = Arrays.stream(dataEntities).map(x -> x.getLong("id")).collect(Collectors.toSet());
        //此处进行类似乐观锁验证实例状态是否已经被改变
        DynamicObjectCollection query = QueryServiceHelper.query("pa_processinstance", "executestate",
                new QFilter[]{new QFilter("id", "in", idSet)
                        .and("executestate", "=", ExecuteStateEnum.PENDING.getCode())});
        // Every id must still be pending in storage. Example: with 2 ids where one is already
        // executing, the query returns 1 row and the operation throws.
        if (query.size() != idSet.size()) {
            throw new KDBizException(ResManager.loadKDString("取消暂挂操作异常，请重新执行。", "ProcessInsUnPendingOp_0", "fi-pa-opplugin", new Object[0]));
        }
        SaveServiceHelper.update(dataEntities);

        //保存日志
        ProcessDataHelper.saveOpLog(idSet, OperationEnum.CANCEL_PENDING, "");

        //唤醒任务计划
        TaskScheduleStartExecutor executor = new TaskScheduleStartExecutor(dataEntities[0].getLong("id"));
        // Only the first bill's instance is started, no matter how many bills were selected.
        boolean exec = executor.exec();
        // A false result throws the same message as a state conflict, after the update and the log
        // have already been called in this transaction.
        if (!exec) {
            throw new KDBizException(ResManager.loadKDString("取消暂挂操作异常，请重新执行。", "ProcessInsUnPendingOp_0", "fi-pa-opplugin", new Object[0]));
        }

    }

}
