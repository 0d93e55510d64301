/*
 * Stops an amortization bill from being offset when any organization-period pair holding its
 * pending or amortized data is in a closed period. For each bill, the pairs come from the custom
 * detail rows or the ratio schedule, depending on the amortized type. The pairs are checked
 * against the bill's model through the period service, and an error is added on failure.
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
 * 冲销执行校验器：
 * 1.校验本单的存在待摊数据或摊销数据的期间是否关闭
 */
public class OffsetExecValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject amoBillObj = dataEntity.getDataEntity();
			AmortizeDataModel adm = new AmortizeDataModel(amoBillObj);
			String amortizedType = amoBillObj.getString("amortizedtype");
			List<Tuple<Long, Long>> orgPeriodTupleList;
			// Any type other than the custom code, including a blank one, takes the ratio path.
			if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(), amortizedType)) {
				// 明细中自定义的组织+期间
				orgPeriodTupleList = adm.getOrgPeriodByCustom();
			} else {
				// 按比例摊销的组织+期间
				orgPeriodTupleList = adm.getOrgPeriodByRatio();
			}
			// A bill with no pairs skips the period check and passes.
			if (!orgPeriodTupleList.isEmpty()) {
				Object modelId = amoBillObj.get("model.id");
				// 校验期间是否关闭
				Boolean success = PeriodServiceHelper.checkPeriodOrgTuple((Long)modelId, orgPeriodTupleList, true);
				if (!success) {
					String msgTemplate = ResManager.loadKDString("不允许冲销，本单存在待摊数据或摊销数据的期间是关闭状态。",
							"OffsetExecValidator_0", "fi-pa-opplugin");
					String msg = String.format(msgTemplate) + "\r\n";
					this.addErrorMessage(dataEntity, msg);
				}
			}
		}
	}

}
