package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission look-ups of the cost reports' import and pickers.
 */
public class ImportServiceHelper {

    /**
     * The manufacturing orgs that book to the accounting org (bos_org.accountorg) and on which the
     * current user has permission.
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        return QueryServiceHelper.query("bos_org", "id", new QFilter("accountorg", "=", accOrgId).toArray()).stream()
                .map(org -> org.getLong("id"))
                .filter(id -> permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(id))
                .collect(Collectors.toList());
    }

    /**
     * The orgs of the view type (an org function, "10" = accounting) on which the current user has
     * permission; every org of that type when the user has all-org permission.
     */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String orgViewType) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        if (permOrgs.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg(orgViewType);
        }
        return OrgUnitServiceHelper.filterOrgDuty(permOrgs.getHasPermOrgs(), orgViewType);
    }
}
