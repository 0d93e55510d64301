/*
 * Blocks un-auditing a task-flow design unless the current user created it or is one of its
 * managers. It also blocks un-auditing while any of the design's instances is executing, waiting
 * to execute, pending or stopping. Instances for all selected designs are fetched in one query and
 * grouped by design id before the per-record loop, and both checks for each record read from that
 * shared map. Both checks run for every record, so one record can receive both messages.
 */
package kd.fi.pa.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.helper.ProcessDesignerDataHelper;

/**
 * @Description 反审核表单校验器
 **/
public class ProcessDesignerUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        try {
            // The design ids become an "in" filter, so the instances of every selected design come
            // back in one query rather than one query per record.
            List<Long> processIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection processInstances = QueryServiceHelper.query(
                    "pa_processinstance",
                    "id,process.id,executestate",
                    new QFilter("process.id", "in", processIds).toArray());
            // The map starts empty so that a design with no instances gets null from get, which
            // validateProcessStatus treats as passing.
            Map<Long,List<DynamicObject>> instanceMap = new HashMap<>(1);
            if (processInstances != null && !processInstances.isEmpty()) {
                instanceMap = processInstances.stream().collect(Collectors.groupingBy(x -> x.getLong("process.id")));
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //判断用户权限
                validatePermissionOfUser(dataEntity);
                //校验任务流实例状态
                validateProcessStatus(dataEntity,instanceMap.get(dataEntity.getDataEntity().getLong("id")));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 判断用户权限：只有创建人或管理员可以反审核
     */
    private void validatePermissionOfUser(ExtendedDataEntity dataEntity) {
        // The design is loaded again for each record to read its creator and the processmanager
        // multi-select field.
        DynamicObject designerDy = ProcessDesignerDataHelper.getProcessDyById(dataEntity.getDataEntity().getLong("id"));
        long creatorId = designerDy.getDynamicObject("creator").getLong("id");
        // Each processmanager entry wraps a base-data object under fbasedataid, and that object's
        // id is compared with the current user id.
        List<Long> processManagerIds = designerDy.getDynamicObjectCollection("processmanager")
                .stream()
                .map(baseData -> baseData.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        long currUserId = RequestContext.get().getCurrUserId();
        // Meeting either condition is enough: the user is the creator or is listed as a manager.
        if (currUserId != creatorId && !processManagerIds.contains(currUserId)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("您不是所选任务流的创建人或管理员，无法对任务流进行反审核。","ProcessDesignerUnAuditValidator_0", "fi-pa-opplugin", new Object[0]));
        }
    }

    /**
     * 校验任务流实例状态
     * 存在执行中、待执行、暂挂、终止中的任务流实例（只要有一个）则校验不通过，无法反审核任务流
     */
    private void validateProcessStatus(ExtendedDataEntity dataEntity,List<DynamicObject> processInstances) {

        // With no instances, nothing can still be running, so un-audit is allowed.
        if(processInstances == null || processInstances.isEmpty()){
            return;
        }
        for (DynamicObject processInstance : processInstances) {
            ExecuteStateEnum executeState = ExecuteStateEnum.getExecuteStateEnum(processInstance.getString("executestate"));
            // The loop stops at the first blocking instance, so a design with one executing and
            // one pending instance gets a single message.
            if(executeState == ExecuteStateEnum.EXECUTING
                    || executeState == ExecuteStateEnum.UN_EXECUTING
                    || executeState == ExecuteStateEnum.PENDING
                    || executeState == ExecuteStateEnum.STOPPING){
                addErrorMessage(dataEntity, ResManager.loadKDString("所选的任务流有还未执行完成的任务流实例，无法反审核。","ProcessDesignerUnAuditValidator_1", "fi-pa-opplugin", new Object[0]));
                return;
            }

        }

    }
}
