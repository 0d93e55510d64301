/*
 * Allows a task-flow instance to be put on hold only when it is executing or waiting to execute.
 * The selected records are the instances themselves. Their ids are loaded from pa_processinstance
 * in one call, and each record's stored execute state is compared with the allowed set.
 */
package kd.fi.pa.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;

/**
 * @Description 任务流实例暂挂校验器
 **/
public class ProcessInsPendingValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(dataEntities == null || dataEntities.length == 0){
            return;
        }
        // The allowed states are held as codes because executestate is read with getString and
        // compared as text.
        Set<String> executeStateSet = new HashSet<>();
        executeStateSet.add(ExecuteStateEnum.EXECUTING.getCode());
        executeStateSet.add(ExecuteStateEnum.UN_EXECUTING.getCode());

        Object[] processIdArray = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id")).toArray();
        Map<Object, DynamicObject> instanceMap = BusinessDataServiceHelper.loadFromCache(processIdArray,"pa_processinstance");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = instanceMap.get(dataEntity.getDataEntity().getLong("id"));
            // An instance missing from the loaded map fails the same way as one in a state outside
            // the set. For example, a pending instance cannot be put on hold again.
            if(dynObj == null
                    || !executeStateSet.contains(dynObj.getString("executestate")))
            {
                addErrorMessage(dataEntity, ResManager.loadKDString("所选的任务流实例不是执行中/待执行的实例，请重新选择。","ProcessInsPendingValidator_0", "fi-pa-opplugin", new Object[0]));
            }
        }

    }
}
