/*
 * Rejects deleting a task flow that already has execution records. For each bill, it checks
 * whether any "pa_processinstance" row refers to the flow's id.
 */
package kd.fi.pa.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProcessDesignerDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        try {
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                boolean flag = this.isExecuted(dataEntity);
                if(flag){
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("该任务流已有历史执行记录，不允许删除。", "ProcessDesignerDeleteValidator_0", "fi-pa-opplugin"));
                }
            }
        }
        catch (Exception exception) {
            // Any exception stops the remaining bills and surfaces as a KDBizException that
            // carries only the original message.
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Only existence is queried, so a single instance whose "process.id" equals this flow's id is
     * enough to block deletion.
     */
    private boolean isExecuted(ExtendedDataEntity dataEntity) {
        long processId = dataEntity.getDataEntity().getLong("id");
        return QueryServiceHelper.exists("pa_processinstance", new QFilter(
                "process.id", "=",
                processId).toArray());
    }
}
