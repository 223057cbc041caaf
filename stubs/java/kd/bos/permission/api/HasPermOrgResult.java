// Stand-in for the platform's kd.bos.permission.api.HasPermOrgResult.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** Either permission on all orgs (then the org list is empty) or on the listed orgs. */
public class HasPermOrgResult {
    private final boolean allOrgs;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgs) {
        this.allOrgs = allOrgs;
        this.orgs = orgs == null ? new ArrayList<>() : orgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }

    @Override
    public String toString() {
        return allOrgs ? "all orgs" : orgs.toString();
    }
}
