package kd.fi.pa.formplugin.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 执行日志插件工具
 */
public class PAExecutionLogPluginUtils {

    private PAExecutionLogPluginUtils() {
    }

    /**
     * Whether the user holds the permission item on the execution log: a super user or a user with
     * the item on all orgs always does; otherwise every org the log ran for (its execorg rows) must
     * be among the user's permitted orgs. Without a log id, holding the item on any org is enough.
     */
    public static boolean hasOrgRight(long userId, String permItemId, Object executionLogPkId) {
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return true;
        }
        // Checks the item on the pa_executionlog entity of app pa.
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15", "pa", "pa_executionlog", permItemId);
        if (permOrgResult.hasAllOrgPerm()) {
            return true;
        }
        // Copied into a HashSet so each execorg row is one lookup.
        Set<Long> permOrgs = new HashSet<>(permOrgResult.getHasPermOrgs());
        if (executionLogPkId == null) {
            return !permOrgs.isEmpty();
        }
        DynamicObject executionLog = BusinessDataServiceHelper.loadSingle(executionLogPkId, "pa_executionlog", "execorg");
        // A log without execorg rows passes this loop and gives true.
        for (DynamicObject execOrg : executionLog.getDynamicObjectCollection("execorg")) {
            // One org outside the permitted set is enough to refuse.
            if (!permOrgs.contains(execOrg.getLong("fbasedataid_id"))) {
                return false;
            }
        }
        return true;
    }
}
