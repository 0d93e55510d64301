/*
 * Answers permission questions for the current user. getPermOrgSet finds which organizations the
 * user may act on for an entity: super users get all-org access at once. Other users go through
 * PermissionServiceHelper.getAllPermOrgs with a permission item chosen by entity number, and the
 * answer is wrapped in PermOrgResult. checkPermission and getCancelFormMessage share one rule,
 * list forms or view status versus all other cases, to pick the item to check and the wording of
 * the denial message.
 */
package kd.fi.pa.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限工具类
 */
public class OrgHelper {
    private OrgHelper() {
    }

    public static PermOrgResult getPermOrgSet(String entityNumber) {
        // The app ID comes from the cached metadata of the "pa" app.
        String appId = AppMetadataCache.getAppInfo("pa").getAppId();
        return getPermOrgSet(entityNumber, appId);
    }

    /**
     * 根据实体查询该用户拥有的组织权限
     *
     * @param entityNumber 实体编码
     * @param appId 应用Id
     * @return 是否拥有全组织权限及有权限的组织
     */
    public static PermOrgResult getPermOrgSet(String entityNumber, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        // 如果是超级管理员，直接返回全部权限
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return new PermOrgResult(true);
        } else {
            if (StringUtils.isEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo("pa").getAppId();
            }
            String permItemId;
            // Each listed entity maps to its own permission item, pa_businessrule and
            // pa_businessplan share one, and unlisted entities use the same default item that
            // checkPermission uses for list or view access.
            switch (entityNumber) {
                case "pa_businessexecute":
                    permItemId = "2CI3WE0KMBD3";
                    break;
                case "pa_dataextracting":
                    permItemId = "2CI3NUT68N64";
                    break;
                case "pa_reversalexecute":
                    permItemId = "2CI4F0+REUWU";
                    break;
                case "pa_businessrule":
                case "pa_businessplan":
                    permItemId = "2CI4T/D4LCAW";
                    break;
                case "pa_dataadjust":
                    permItemId = "2CI46LC4VXM=";
                    break;
                case "pa_generatetry":
                    permItemId = "4VY1AP24IRHL=";
                    // pa_generatetry also swaps the entity, so the query runs against
                    // pa_businessrule with this item.
                    entityNumber = "pa_businessrule";
                    break;
                default:
                    permItemId = "47150e89000000ac";
                    break;
            }
            HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId, entityNumber, permItemId);
            // An all-org answer drops the organization list; otherwise the permitted IDs are
            // copied into the result.
            if (permOrgResult.hasAllOrgPerm()) {
                return new PermOrgResult(true);
            } else {
                return new PermOrgResult(false, permOrgResult.getHasPermOrgs());
            }
        }
    }

    /**
     * 包装组织权限查询的返回结果
     */
    public static class PermOrgResult {
        private boolean allOrgPerm;
        /**
         * Starts empty, so all-org results and null lists give an empty set; read it only after
         * hasAllOrgPerm returns false.
         */
        private Set<Long> permOrgs = new HashSet<>(1);

        public PermOrgResult(boolean allOrgPerm) {
            this.allOrgPerm = allOrgPerm;
        }

        public PermOrgResult(boolean allOrgPerm, List<Long> permOrgList) {
            this.allOrgPerm = allOrgPerm;
            if (permOrgList != null) {
                // Copying into a set collapses duplicate organization IDs.
                permOrgs.addAll(permOrgList);
            }
        }

        public boolean hasAllOrgPerm() {
            return allOrgPerm;
        }

        public Set<Long> getPermOrgs() {
            // Returns the internal set itself, so changes by callers show up in this result.
            return permOrgs;
        }
    }

    /**
     * 检查是否拥有权限
     */
    public static boolean checkPermission(FormShowParameter parameter, String entityNum) {
        // Lookup lists are allowed without any permission check.
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp()) {
            return true;
        }
        Long userId = RequestContext.get().getCurrUserId();
        String appId = parameter.getAppId();
        // An empty app ID falls back to the literal "pa" here, while getPermOrgSet resolves the
        // app ID from metadata.
        appId = StringUtils.isEmpty(appId) ? "pa" : appId;
        // Lists and view status check the default item that getPermOrgSet also uses; every other
        // status checks the second item.
        String permitItemId = parameter instanceof ListShowParameter || OperationStatus.VIEW == parameter.getStatus()
                ? "47150e89000000ac" : "47156aff000000ac";
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permitItemId);
    }

    /**
     * 获取表单Cancel的提示信息<br>
     * “无“XX”的“新增/查询”权限，请联系管理员。”
     */
    public static String getCancelFormMessage(FormShowParameter parameter, String entityNum) {
        // The same condition as in checkPermission picks the query wording or the add wording, so
        // the message names the item that was checked.
        String permitItemName = parameter instanceof ListShowParameter || OperationStatus.VIEW == parameter.getStatus()
                ? ResManager.loadKDString("查询", "OrgHelper_0", "fi-pa-common", new Object[0])
                : ResManager.loadKDString("新增", "OrgHelper_1", "fi-pa-common", new Object[0]);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        LocaleString displayName = dataEntityType.getDisplayName();
        // Falls back to the entity's name when the display name is null or empty.
        String name = null != displayName && StringUtils.isNotEmpty(displayName.toString())
                ? displayName.toString()
                : dataEntityType.getName();
        return ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "OrgHelper_2", "fi-pa-common",
                new Object[] { name, permitItemName});
    }
}
