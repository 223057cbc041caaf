package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Organisation look-ups of the cost reports.
 */
public class OrgHelper {

    /** The permission item the reports check on an accounting org (TerminalWipMatCheckRptPlugin). */
    private static final String PERM_ITEM = "47150e89000000ac";

    /** Whether the accounting org keeps its costs per manufacturing org (bos_org.enablemultifactory). */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        if (orgId == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", orgId);
        filter.and("enablemultifactory", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bos_org", filter.toArray());
    }

    /** The org's default cost account in app "aca", 0L when none (see StartCostHelper). */
    public static Long getCostAccountByAccoutOrg(Long orgId) {
        return StartCostHelper.getCostAccountByAccoutOrg(orgId, "aca");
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

    /** The same orgs as getCurrAccountOrg(entityId, appId); the app is not needed for them. */
    public static List<Long> getCurrAccountOrg(String entityId) {
        return getCurrAccountOrg(entityId, null);
    }

    /**
     * The accounting orgs (org function 10) on which the current user holds the reports'
     * permission item for the entity and app, as TerminalWipMatCheckRptPlugin.getHasPermAccountOrg
     * checks one org: every accounting org when the user has all-org permission.
     */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(
                Long.valueOf(RequestContext.get().getUserId()), appId, entityId, PERM_ITEM);
        if (permOrgs.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg("10");
        }
        return OrgUnitServiceHelper.filterOrgDuty(permOrgs.getHasPermOrgs(), "10");
    }
}
