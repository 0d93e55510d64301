/*
 * Runs amortization on the selected amortization bills. The preparation step loads the header
 * fields and the rows of both entries, and AmortizeExecValidator checks the bills. Before the
 * operation transaction, an AmortizeTask in Amortize mode runs over every bill that is left. If
 * the task returns any result, the whole operation is cancelled with a message saying the analysis
 * model is locked and should be tried again later.
 */
package kd.fi.pa.opplugin.amortize;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.amortize.AmortizeTask;
import kd.fi.pa.amortize.AmortizeThreadResult;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.validator.amortize.AmortizeExecValidator;

public class AmortizeExecOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(AmortizeExecOp.class);

    /**
     * The keys listed here decide which properties are loaded onto the bills that the validator
     * and the task later read, so a field the task needs must be listed or it will be absent.
     */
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

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AmortizeExecValidator());
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty batch skips the task and only writes a log line; the operation is not
        // cancelled.
        if (dataEntities != null && dataEntities.length > 0) {
            AmortizeTask task = new AmortizeTask(ExecutionModeEnum.Amortize, dataEntities);
            List<AmortizeThreadResult> threadResults = task.execute();
            // An empty list means the task reported nothing. Any entry, whatever it holds, is
            // taken as the model being locked, and setCancel stops the operation for every bill in
            // this batch, not only the affected one.
            if(!threadResults.isEmpty()){
                e.setCancel(true);
                String msgTemplate = ResManager.loadKDString("分析模型正在执行其它任务，已被锁定，请稍后再进行操作。", "AmortizeExecOp_0", "fi-pa-opplugin");
                String msg = String.format(msgTemplate);
                e.setCancelMessage(msg);
                logger.info("[FI-PA] AmortizeOp-model is locked ："+msg);
            }
        } else {
            logger.info("[FI-PA] AmortizeOp-dataEntities is null or empty.");
        }
    }
}
