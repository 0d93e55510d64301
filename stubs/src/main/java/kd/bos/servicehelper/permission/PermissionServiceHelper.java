/*
 * Stand-in for the host class kd.bos.servicehelper.permission.PermissionServiceHelper. Sign-in and permission
 * services are not rebuilt: every user of the stand-in is an administrator with every org (all bos_org rows).
 */
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Checks return true, roles come back empty, and org queries return
 * OrgUnitServiceHelper.getAllOrg, ignoring includeSub and defaulting viewType to "15".
 */
public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        return true;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, OrgUnitServiceHelper.getAllOrg(viewType));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber, String permItemId, boolean includeSub) {
        return getAllPermOrgs(userId, viewType, appId, entityNumber, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return getAllPermOrgs(userId, "15", appId, entityNumber, permItemId);
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }

    public static boolean checkPermission(long userId, String viewType, String appId, String entityNumber, String permItemId) {
        return true;
    }

    public static Set<String> getRolesByUser(long userId) {
        return new HashSet<>();
    }
}
