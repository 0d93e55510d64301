/* Stand-in for the host class kd.bos.permission.api.HasPermOrgResult: the orgs a user may use. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrg;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrg, List<Long> orgs) {
        this.allOrg = allOrg;
        this.orgs = orgs == null ? new ArrayList<>() : orgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrg;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
