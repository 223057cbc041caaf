package kd.macc.aca.common.helper;

import kd.macc.cad.common.helper.StartCostHelper;

/**
 * The default cost account (book) of an accounting org for the aca reports.
 */
public class AcaCostAccountHelper {

    /**
     * The org's default cost account for the app, 0L (never null) when it has none: the callers
     * compare the result with 0L or assign it to a long (see StartCostHelper).
     */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        return StartCostHelper.getCostAccountByAccoutOrg(orgId, appId);
    }

    /** The cost account a report opens with for the org: the same default cost account, 0L when none. */
    public static Long getCostAccountsByOrgId(Long orgId, String appId) {
        return getCostAccountByAccoutOrg(orgId, appId);
    }
}
