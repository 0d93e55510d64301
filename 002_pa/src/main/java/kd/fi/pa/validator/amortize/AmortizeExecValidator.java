/*
 * Checks each amortization bill on execution: the amortizedtype field decides whether
 * organization/period pairs come from the custom or the ratio rules of AmortizeDataModel, and
 * PeriodServiceHelper checks those pairs against the bill's model; a failed check adds one error
 * asking for the periods to be opened.
 */
package kd.fi.pa.validator.amortize;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.enums.AmortizeTypeEnum;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

/**
 * 摊销单执行时，校验
 */
public class AmortizeExecValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject amoBillObj = dataEntity.getDataEntity();
            AmortizeDataModel amortizeModel  = new AmortizeDataModel(amoBillObj);
            String amortizedType = amoBillObj.getString("amortizedtype");
            List<Tuple<Long, Long>> orgPeriodTupleList;
            // Any amortizedtype that does not equal the CUSTOM code takes the ratio branch.
            if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(),amortizedType)) {
                  orgPeriodTupleList = amortizeModel.getOrgPeriodByCustom();
            }else {
                  orgPeriodTupleList = amortizeModel.getOrgPeriodByRatio();
            }
            // An empty pair list skips the period check, so that bill gets no error here.
            if (!orgPeriodTupleList.isEmpty()) {
                Object modelId = amoBillObj.get("model.id");
                // The model.id value is cast straight to Long. A false result adds the error to
                // this bill only, and the loop goes on to the next bill.
                Boolean success = PeriodServiceHelper.checkPeriodOrgTuple((Long)modelId , orgPeriodTupleList , true );
                if (!success) {
                    String msgTemplate = ResManager.loadKDString("请打开所有待摊和摊销数据涉及的期间以及其后的期间。", "AmortizeExecValidator_0", "fi-pa-opplugin", new Object[0]);
                    String msg = String.format(msgTemplate)+"\r\n";
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
