/* Stand-in for the host class kd.bos.servicehelper.org.OrgUnitServiceHelper: orgs are the bos_org rows; the root is the one with the smallest id. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String viewType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", null, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static long getRootOrgId() {
        List<Long> ids = getAllOrg(null);
        return ids.isEmpty() ? 0L : ids.get(0);
    }
}
