/*
 * Loads task-arrangement process records and builds the permission filter that limits which of
 * them a user may see. The id lookup reuses that filter, so loading ids and filtering follow the
 * same access rule.
 */
package kd.fi.pa.helper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 流程设计器数据
 */
public class ProcessDesignerDataHelper {

    public static DynamicObject getProcessDyById(Long processId) {
        return BusinessDataServiceHelper.loadSingle(processId, "pa_taskarrangement");
    }


    public static List<Object> getProcessIdsByUserId(Long userId) {
        QFilter processDesignerFilter = getPermissionProcessFilterByUser(userId);
        // For a super user the filter is null, so the array passed here holds a single null entry.
        return QueryServiceHelper.queryPrimaryKeys("pa_taskarrangement",
                new QFilter[]{processDesignerFilter},
                null, -1);
    }

    /**
     * Matches processes the user created, manages or takes part in, plus those linked to any of
     * the user's roles. The role condition is added only when the user has at least one role, so
     * an empty role set never produces an empty in clause.
     */
    public static QFilter getPermissionProcessFilterByUser(Long userId) {
        // 超管不过滤；非超管按创建人、流程管理员、流程参与者、参与角色过滤
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        QFilter creatorFilter = new QFilter("creator.id", "=", userId);
        QFilter processManagerFilter = new QFilter("processmanager.fbasedataid.id", "=", userId);
        QFilter processUserFilter = new QFilter("processuser.fbasedataid.id", "=", userId);
        Set<String> roleByUserSet = PermissionServiceHelper.getRolesByUser(userId);
        if (roleByUserSet != null && !roleByUserSet.isEmpty()) {
            QFilter processRoleFilter = new QFilter("processrole.fbasedataid.id", "in", roleByUserSet);
            return creatorFilter.or(processManagerFilter).or(processUserFilter).or(processRoleFilter);
        }
        return creatorFilter.or(processManagerFilter).or(processUserFilter);
    }


}
