/*
 * Allows a task-flow instance to be terminated only when it is executing, waiting to execute,
 * pending or stopping. Instances are loaded by the selected records' ids in one call, and each
 * stored execute state code is looked up in the allowed set.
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
 * @Description 任务流实例终止校验器
 **/
public class ProcessInsTermValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(dataEntities == null || dataEntities.length == 0){
            return;
        }
        // This set is wider than the one in the hold check: pending and stopping instances may
        // also be terminated, so an instance that is already stopping passes here.
        Set<String> executeStateSet = new HashSet<>();
        executeStateSet.add(ExecuteStateEnum.EXECUTING.getCode());
        executeStateSet.add(ExecuteStateEnum.UN_EXECUTING.getCode());
        executeStateSet.add(ExecuteStateEnum.PENDING.getCode());
        executeStateSet.add(ExecuteStateEnum.STOPPING.getCode());

        Object[] processIdArray = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id")).toArray();
        Map<Object, DynamicObject> instanceMap = BusinessDataServiceHelper.loadFromCache(processIdArray,"pa_processinstance");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = instanceMap.get(dataEntity.getDataEntity().getLong("id"));
            // A record with no loaded instance also fails and gets the same message as an instance
            // in a disallowed state.
            if(dynObj == null
                    || !executeStateSet.contains(dynObj.getString("executestate")))
            {
                addErrorMessage(dataEntity, ResManager.loadKDString("所选的任务流实例不是执行中/待执行/暂挂/终止中的实例，请重新选择。","ProcessInsTermValidator_0", "fi-pa-opplugin", new Object[0]));
            }
        }


    }


}
