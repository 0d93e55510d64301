/*
 * Supplies the field list and validator for submitting an amortization bill, and does no
 * processing itself. It only widens the loaded fields and hands the bills to
 * AmortizeSubmitValidator. The field set is identical to the one used by the save and execution
 * operations.
 */
package kd.fi.pa.opplugin.amortize;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.validator.amortize.AmortizeSubmitValidator;

public class AmortizeSubmitOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(AmortizeSubmitOp.class);

    /**
     * Any field that AmortizeSubmitValidator reads must appear in this list, because keys that are
     * not listed here are not loaded onto the submitted bills.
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

    /**
     * Registering the validator here makes it run before the submit is carried out, so bills it
     * rejects never reach the operation.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AmortizeSubmitValidator());
    }
}
