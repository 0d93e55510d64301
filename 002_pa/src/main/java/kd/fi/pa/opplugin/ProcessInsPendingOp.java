/*
 * Puts process instances on hold. When the transaction starts, the state is set to pending in
 * memory. At transaction end the stored state is checked again, the bills are saved and a pending
 * entry is written to the operation log.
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
import kd.fi.pa.validator.ProcessInsPendingValidator;

/**
 * 流程实例-暂挂
 */

public class ProcessInsPendingOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are added to the load list because the later steps read id and write
        // executestate on the bills.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("executestate");
        fieldKeys.add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the pending validator is added, and super is not called here.
        e.addValidator(new ProcessInsPendingValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // This changes the bill in memory only. Nothing is saved until endOperationTransaction
            // has checked the stored state again.
            bill.set("executestate", ExecuteStateEnum.PENDING.getCode());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> idSet = Arrays.stream(dataEntities).map(x -> x.getLong("id")).collect(Collectors.toSet());
        //此处进行类似乐观锁验证实例状态是否已经被改变
        DynamicObjectCollection query = QueryServiceHelper.query("pa_processinstance", "executestate",
                new QFilter[]{new QFilter("id", "in", idSet)
                        .and("executestate", "in", new String[]{ExecuteStateEnum.EXECUTING.getCode(), ExecuteStateEnum.UN_EXECUTING.getCode()})});
        // Storage still holds the state from before the save, so every id must still be executing
        // or not executed. Example: with 3 ids where one is already pending in storage, the query
        // returns 2 rows, 2 ≠ 3, and the operation throws.
        if (query.size() != idSet.size()) {
            throw new KDBizException(ResManager.loadKDString("暂挂操作异常，请重新执行。", "ProcessInsPendingOp_0", "fi-pa-opplugin", new Object[0]));
        }
        // Saves the pending state set at transaction start, but only after the check has passed.
        SaveServiceHelper.update(dataEntities);

        //保存日志
        ProcessDataHelper.saveOpLog(idSet, OperationEnum.PENDING, "");
    }

}
