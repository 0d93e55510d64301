/*
 * Allows disabling only task flows whose stored status is "C". Each bill is checked against the
 * record that the helper reads by its id, and every bill with another status gets an error.
 */
package kd.fi.pa.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.pa.helper.ProcessDesignerDataHelper;

public class ProcessDesignerDisableValidator extends AbstractValidator {
    @Override
    public void validate() {
        try {
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                this.validateDataStatus(dataEntity);
            }
        }
        catch (Exception exception) {
            // Any exception, including one from the lookup, stops the loop and becomes a
            // KDBizException that carries only the original message.
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 只允许禁用已审核状态的任务流
     * @param dataEntity
     */
    private void validateDataStatus(ExtendedDataEntity dataEntity) {
        // The status is read from the record that the helper returns for this id, not from the
        // entity in the operation.
        DynamicObject newEntity = ProcessDesignerDataHelper
                .getProcessDyById(dataEntity.getDataEntity().getLong("id"));
        if (!"C".equals(newEntity.getString("status"))) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("只允许禁用已审核状态的任务流。", "ProcessDesignerDisableValidator_0", "fi-pa-opplugin"));
        }
    }
}
