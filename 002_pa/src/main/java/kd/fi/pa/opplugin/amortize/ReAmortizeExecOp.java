/*
 * Re-runs amortization on the selected bills. It uses the same validator as the first amortize
 * execution and builds an AmortizeTask in Amortize mode. It differs in two ways: the task runs
 * inside the operation transaction instead of before it, and the returned list is ignored, so no
 * result cancels this operation with a message.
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
import kd.fi.pa.validator.amortize.AmortizeExecValidator;

public class ReAmortizeExecOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(ReAmortizeExecOp.class);

    /**
     * The same header, status and entry fields as the other amortize operations are loaded, so the
     * shared validator and the task see the same properties here.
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

    /**
     * AmortizeExecValidator is shared with the first amortize operation, so changing it changes
     * the checks for both.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AmortizeExecValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The mode is Amortize, the same as the first run. Only the hook used and the ignored
        // result tell the two apart.
        if (dataEntities != null && dataEntities.length > 0) {
            AmortizeTask task = new AmortizeTask(ExecutionModeEnum.Amortize, dataEntities);
            task.execute();
        } else {
            logger.info("[FI-PA] ReAmortizeOp - dataEntities is null or empty.");
        }
    }
}
