package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Organisation look-ups of the cost reports.
 */
public class OrgHelper {

    /** Whether the accounting org keeps its costs per manufacturing org (bos_org.enablemultifactory). */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        if (orgId == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", orgId);
        filter.and("enablemultifactory", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bos_org", filter.toArray());
    }

    /**
     * The accounting orgs (org function 10) the current user has permission on; every accounting
     * org when the user has no org permission at all.
     */
    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }
        return orgIds;
    }
}
