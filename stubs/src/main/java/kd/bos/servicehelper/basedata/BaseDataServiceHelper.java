/*
 * Stand-in for the host class kd.bos.servicehelper.basedata.BaseDataServiceHelper: which basedata an org may use.
 * The stand-in has no control strategies, views or control plug-ins: data of an entity with a "useorg" (else
 * "createorg") field is usable by that org; data of an entity with neither is shared by all orgs. The control
 * strategy an org applies to an entity's data is whatever the host entity bos_bdctrlstrgy holds for the pair.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        return getBaseDataFilter(entityNumber, orgIds, true);
    }

    public static QFilter getBaseDataFilter(String entityNumber, Collection<Long> orgIds, boolean includeShared) {
        String field = orgField(entityNumber);
        return field == null ? QFilter.of("1=1") : new QFilter(field, "in", new ArrayList<>(orgIds));
    }

    /** "id in (the ids the org may use)"; its value is that set of ids. */
    public static QFilter getBaseDataIdInFilter(String entityNumber, Long orgId) {
        Set<Object> ids = new LinkedHashSet<>(Orm.queryPrimaryKeys(entityNumber, new QFilter[]{getBaseDataFilter(entityNumber, orgId)}, null, -1));
        return new QFilter("id", "in", ids);
    }

    /** The control strategies (comma-separated) the org applies to the entity's data, or "" when none is set. */
    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        List<String> strategies = new ArrayList<>();
        QFilter[] filters = {new QFilter("entity", "=", entityNumber), new QFilter("org", "=", Long.valueOf(orgId))};
        for (DynamicObject row : Orm.query("bos_bdctrlstrgy", "ctrlstrategy", filters, null, -1)) {
            strategies.add(row.getString("ctrlstrategy"));
        }
        return String.join(",", strategies);
    }

    /** The org view that controls the entity's basedata; there are none in the stand-in. */
    public static DynamicObject getCtrlview(String entityNumber) {
        return null;
    }

    /** The entity's basedata control plug-in; there are none in the stand-in. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityNumber) {
        return null;
    }

    private static String orgField(String entityNumber) {
        DynamicObjectType type = Meta.type(entityNumber);
        return type.getProperty("useorg") != null ? "useorg" : type.getProperty("createorg") != null ? "createorg" : null;
    }
}
