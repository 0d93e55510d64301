/*
 * Allows publishing only task flows whose stored status is "C" and whose "enable" value is "1".
 * Each record is read by id through the helper, and a fatal error is added for every flow that
 * fails either condition.
 */
package kd.fi.pa.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.pa.helper.ProcessDesignerDataHelper;

public class ProcessDesignerPublishValidator extends AbstractValidator {
    @Override
    public void validate() {
        try {
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                this.validateDataStatus(dataEntity);
            }
        }
        catch (Exception exception) {
            // Any exception stops checking the remaining bills and is rethrown as a KDBizException
            // with only the original message.
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 只允许发布已审核且可用的任务流
     * @param dataEntity
     */
    private void validateDataStatus(ExtendedDataEntity dataEntity) {
        DynamicObject newEntity = ProcessDesignerDataHelper
                .getProcessDyById(dataEntity.getDataEntity().getLong("id"));
        // Both conditions must hold. For example, status "C" with enable "0" still fails, and so
        // does any status other than "C".
        if (!"C".equals(newEntity.getString("status")) || !"1".equals(newEntity.getString(
                "enable"))) {
            // This is added as a fatal error, unlike the plain error used by the disable check.
            this.addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("只允许发布“已审核”的可用任务流。", "ProcessDesignerPublishValidator_0", "fi-pa-opplugin"));
        }
    }
}
