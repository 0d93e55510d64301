/*
 * Validates each period share factor bill on save. The bill must have a period. Its share factor
 * is then read from storage, and the period entries of that share factor are searched for a row
 * with the same period. If such a row belongs to a different period-factor record, a fatal error
 * is added. Each bill is checked on its own, so one failure does not stop the rest of the batch.
 */
package kd.fi.pa.validator;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodShareFactorSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject periodShareFactorBill = dataEntity.getDataEntity();
            // 期间因子设置实体id
            Long pkValue = (Long) periodShareFactorBill.getPkValue();
            // 当前期间设置的期间字段
            DynamicObject period = periodShareFactorBill.getDynamicObject("period");
            // A bill without a period is skipped here; the bills left in the batch are still checked.
            if (period == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("期间不能为空。",
                        "PeriodShareFactorSaveValidator_0", "fi-pa-opplugin"));
                continue;
            }
            Long periodPkValue = (Long) period.getPkValue();
            // 当前单据选择的分摊因子设置字段
            DynamicObject shareFactor = periodShareFactorBill.getDynamicObject("sharefactor");
            // The selected share factor is loaded by its key as a full "pa_sharefactor" object, so
            // the period entry rows checked below come from storage.
            shareFactor = BusinessDataServiceHelper.loadSingle(shareFactor.getPkValue(), "pa_sharefactor");
            // 分摊因子设置期间集合
            DynamicObjectCollection shareFactorColl = shareFactor.getDynamicObjectCollection("shareperiodentry");
            Optional<DynamicObject> any = shareFactorColl.stream().filter(r -> {
                DynamicObject periodInShareFactor = r.getDynamicObject("shareperiodperiod");
                if (periodInShareFactor != null) {
                    // Periods are matched by primary key. Entry rows with no period never match.
                    return ((Long) periodInShareFactor.getPkValue()).compareTo(periodPkValue) == 0 ? true : false;
                }
                return false;
            }).findAny();
            if (any.isPresent()) {
                DynamicObject row = any.get();
                // 选择的期间在分摊因子设置中的期间因子id
                long sharePeriodId = row.getLong("shareperiodid");
                // A matching row whose shareperiodid equals this bill's own key is the bill itself
                // being saved again, so no error is added. For example, if the bill key is 100 and
                // the row holds 200, the save fails.
                if (pkValue.compareTo(sharePeriodId) != 0) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                            "所选分摊因子已存在相同期间的期间因子值，请重新选择期间。", "PeriodShareFactorSaveValidator_1",
                            "fi-pa-opplugin"));
                    // Moves on to check the bills left in the batch.
                    continue;
                }

            }
        }
    }
}
