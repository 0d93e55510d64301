/*
 * Reverses amortization on the selected bills. It loads the same fields as the amortize operation
 * and checks them with OffsetExecValidator. Inside the operation transaction, it then runs an
 * AmortizeTask in UndoAmortize mode over all the bills. Unlike the amortize execution, the task's
 * result list is never read, so nothing the task returns cancels the operation.
 */
package kd.fi.pa.opplugin.amortize;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.amortize.AmortizeTask;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.validator.amortize.OffsetExecValidator;

public class OffsetExecOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(OffsetExecOp.class);

    /**
     * The status fields executestatus and offstatus are loaded with the rest so that the validator
     * and the task can read each bill's current state.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("system");
        fieldKeys.add("system.id");
        fieldKeys.add("model");
        fieldKeys.add("model.id");

        fieldKeys.add("amortizedperiod");// 摊销周期
        fieldKeys.add("amortizedtype");// 摊余类型
        fieldKeys.add("amortizedperiodcount");// 摊销期间次数
        fieldKeys.add("executestatus");// 执行摊销状态
        fieldKeys.add("offstatus");// 冲销状态

        //源指标
        fieldKeys.add("sourceentry");//源指标
        fieldKeys.add("s_sort");//sourceentry.seq
        fieldKeys.add("s_key");//sourceentry.key
        fieldKeys.add("s_value");//sourceentry.value
        fieldKeys.add("s_type");//sourceentry.type

        //目标指标
        fieldKeys.add("targetentry");//目标指标
        fieldKeys.add("t_sort");//targetentry.seq
        fieldKeys.add("t_key");//targetentry.key
        fieldKeys.add("t_value");//targetentry.value
        fieldKeys.add("t_srcsort");//targetentry.srcsequence_value
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OffsetExecValidator());
    }

    /**
     * Running in beginOperationTransaction places the undo inside the operation's transaction and
     * after validation. The bills handed over here are only those that passed OffsetExecValidator.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty batch only writes a log line, and the operation goes on with nothing
        // undone.
        if (dataEntities != null && dataEntities.length > 0) {
            AmortizeTask task = new AmortizeTask(ExecutionModeEnum.UndoAmortize, dataEntities);
            task.execute();
        } else {
            logger.info("[FI-PA] UndoAmortizeOp - dataEntities is null or empty.");
        }
    }
}
