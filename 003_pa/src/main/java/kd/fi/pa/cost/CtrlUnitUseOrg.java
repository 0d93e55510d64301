/*
 * Works out which organizations the current user may use for one base data entity, and offers them
 * as a default org id, as combo items with a display text, and as a base data filter. Each public
 * method goes through getAllUseOrg, which on first use asks the permission service for the user's
 * permitted orgs via getPermOrg. It then queries enabled control-unit orgs in the entity's control
 * view and caches the id-to-name map in the instance. Later permission changes are not seen by the
 * same instance, because the cached map is reused.
 */
package kd.fi.pa.cost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;

/**
 * 基础资料控制单元可使用组织辅助类
 *
 */
public class CtrlUnitUseOrg {
    /**
     * 下拉项最大显示数量
     */
    private static final int showSize = 20;

    /**
     * Permission item passed to getAllPermOrgs together with the entity number; its value is used
     * as given.
     */
    private static final String QUERY_PERM = "47150e89000000ac";
    /**
     * Entity that the org ids and names are read from.
     */
    private static final String ORG_ENTITY = "bos_org";
    /**
     * 基础资料实体标识
     */
    private final String entityNumber;
    /**
     * 所有可使用组织id对应的name
     */
    private Map<Long, String> allUseOrg = null;
    /**
     * 当前用户的权限组织
     */
    private HasPermOrgResult permOrg = null;

    public CtrlUnitUseOrg(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public static CtrlUnitUseOrg create(String entityNumber) {
        return new CtrlUnitUseOrg(entityNumber);
    }

    /**
     * 当前用户登录组织是否在权限范围内，如果不是取第一个
     */
    public String getDefaultUseOrg() {
        // Loads and caches the org map on the first call; when no org is usable the result is an
        // empty string, not null.
        Set<Long> allOrgIds = getAllUseOrgIds();
        if (CollectionUtils.isEmpty(allOrgIds)) {
            return "";
        }
        // Keeps the login org when it is usable; otherwise takes the first key, which is the
        // smallest id because the query sorts by id and the map keeps that order.
        long loginOrg = RequestContext.get().getOrgId();
        if (allOrgIds.contains(loginOrg)) {
            return String.valueOf(loginOrg);
        } else {
            return String.valueOf(allOrgIds.iterator().next());
        }
    }

    /**
     * 组装所使用的组织名称及Combo项
     *
     * @param defaultOrg   默认组织
     * @param combos       Combo model
     * @param selectedOrgIds 已选择id
     * @return 组织名称
     */
    public String getComboItems(String defaultOrg, List<ComboItem> combos, List<Object> selectedOrgIds) {
        // Fills combos with up to 20 org entries, plus any chosen org found beyond them, and
        // returns the chosen orgs' names joined by commas. With nothing selected, defaultOrg is
        // the chosen org. Selected ids are compared with the org id as text, so they must be
        // strings such as "100".
        List<String> orgNames = new ArrayList<>(21);
        int selectOrgSize = selectedOrgIds.size();
        // Combo项目去重
        Set<String> comboIds = new HashSet<>(20);
        //是否已确定组织显示范围
        boolean eachFinish = false;
        for (Map.Entry<Long, String> entry : getAllUseOrg().entrySet()) {
            String orgId = String.valueOf(entry.getKey());
            String name = entry.getValue();
            // The first 20 orgs in id order always become combo items; later orgs are added only
            // when they are the default or a selected one, and comboIds stops a second copy.
            if (combos.size() < 20) {
                comboIds.add(orgId);
                combos.add(new ComboItem(new LocaleString(name), orgId));
            }
            //是否已选择组织
            if (selectOrgSize == 0) {
                if (StringUtils.isNotBlank(defaultOrg) && defaultOrg.equals(orgId)) {
                    orgNames.add(name);
                    if (!comboIds.contains(orgId)) {
                        combos.add(new ComboItem(new LocaleString(name), orgId));
                    }
                    //跳出
                    eachFinish = true;
                }
            } else if (selectOrgSize == 1) {
                if (selectedOrgIds.contains(orgId)) {
                    orgNames.add(name);
                    if (!comboIds.contains(orgId)) {
                        combos.add(new ComboItem(new LocaleString(name), orgId));
                    }
                    //跳出
                    eachFinish = true;
                }
            } else {
                // With several selected, names are collected until all selected orgs are found or
                // 20 names are reached, and in the latter case "..." is appended. Example: 25
                // selected among 40 orgs gives 20 names followed by ",...".
                if (selectedOrgIds.contains(orgId)) {
                    orgNames.add(name);
                    if (!comboIds.contains(orgId)) {
                        combos.add(new ComboItem(new LocaleString(name), orgId));
                    }
                }
                int size = orgNames.size();
                if (size >= showSize || size >= selectedOrgIds.size()) {
                    if (size >= showSize) {
                        orgNames.add("...");
                    }
                    //跳出
                    eachFinish = true;
                }
            }
            // Stops only once the result is settled and the combo list is full; otherwise later
            // orgs can still fill the combo. Example: with 30 orgs and the default at the 25th,
            // orgs 1 to 20 fill the combo, the 25th is appended as a 21st item, and the loop ends
            // there.
            if (eachFinish && combos.size() >= showSize) {
                break;
            }
        }
        // Gives an empty string when no name matched.
        return String.join(",", orgNames);
    }

    /**
     * 返回所有可使用组织ID
     *
     * @return 组织ID
     */
    public Set<Long> getAllUseOrgIds() {
        // Key set of the cached map, or of an empty map when the permission result is null.
        return getAllUseOrg().keySet();
    }

    private Map<Long, String> getAllUseOrg() {
        // A null permission result is not cached, so the next call queries again.
        if (allUseOrg == null) {
            HasPermOrgResult result = getPermOrg();
            if (result == null) {
                return Collections.emptyMap();
            }
            allUseOrg = getAllUseOrg(result);
        }
        return allUseOrg;
    }

    /**
     * 返回当前用户拥有权限的组织
     *
     * @return 权限组织结果
     */
    public HasPermOrgResult getPermOrg() {
        // Cached after the first non-null answer; it uses the current user from the request
        // context and this instance's entity number.
        if (permOrg == null) {
            long userId = RequestContext.get().getCurrUserId();
            permOrg = PermissionServiceHelper.getAllPermOrgs(userId, PACommonConstans.PA_BIZAPPID, entityNumber, QUERY_PERM);
        }
        return permOrg;
    }

    private Map<Long, String> getAllUseOrg(HasPermOrgResult result) {
        // Falls back to a fixed view id when the entity has no control view.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
        Long viewId = null == ctrlView ? 16L : ctrlView.getLong("id");
        // Keeps only orgs that are enabled control units in that view's org structure, joined on
        // the org id.
        QFilter structureFilter = new QFilter("bos_org_structure.view", "=", viewId);
        structureFilter.and(new QFilter("bos_org_structure.isctrlunit", "=", Boolean.TRUE));
        structureFilter.and("bos_org_structure.enable", "=", Boolean.TRUE);
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(QFilter.join("id", "bos_org_structure.org"));
        filters.add(structureFilter);
        // Users with permission on all orgs get no id restriction; other users are limited to
        // their permitted org ids.
        if (!result.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", result.getHasPermOrgs()));
        }
        // An entity-specific control plugin may narrow the orgs further with its own filter.
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityNumber);
        if (baseDataCtrlPlugin != null) {
            QFilter extendOrgFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (null != extendOrgFilter) {
                filters.add(extendOrgFilter);
            }
        }
        Map<Long, String> orgNameMap = new LinkedHashMap<>(16);
        // Rows are sorted by id and rows with a null id are skipped; the LinkedHashMap keeps the
        // order that getDefaultUseOrg and getComboItems depend on, and try-with-resources closes
        // the DataSet.
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), ORG_ENTITY, "id, name", filters.toArray(new QFilter[0]), "id")) {
            for (Row row : ds) {
                Long orgId = row.getLong("id");
                if (null != orgId) {
                    orgNameMap.put(orgId, row.getString("name"));
                }
            }
        }
        return orgNameMap;
    }

    public QFilter getBaseDataFilter() {
        // Passes a list copy of all usable org ids to the base data filter helper.
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, new ArrayList<>(getAllUseOrgIds()), true);
    }

}
