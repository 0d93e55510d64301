/*
 * Allows releasing a hold only for instances whose stored execute state is pending. Instances are
 * loaded by the selected records' ids in one call, and each state is compared directly with the
 * PENDING code.
 */
package kd.fi.pa.validator;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;

/**
 * @Description 任务流实例解挂校验器
 **/
public class ProcessInsUnPendingValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only a null array returns early; an empty array loads nothing and adds no messages.
        if(dataEntities == null){
            return;
        }
        Object[] processIdArray = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id")).toArray();
        Map<Object, DynamicObject> instanceMap = BusinessDataServiceHelper.loadFromCache(processIdArray,"pa_processinstance");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = instanceMap.get(dataEntity.getDataEntity().getLong("id"));
            // The comparison starts from the constant, so a null stored state fails the check
            // instead of throwing. An executing instance, for example, gets the not-pending
            // message.
            if(dynObj == null
                    || !ExecuteStateEnum.PENDING.getCode().equals(dynObj.getString("executestate")))
            {
                addErrorMessage(dataEntity, ResManager.loadKDString("所选的任务流实例不是暂挂的实例，请重新选择。","ProcessInsUnPendingValidator_0", "fi-pa-opplugin", new Object[0]));
            }
        }

    }
}
