package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost accounts (cost books) an accounting org may use, read from the org's start records
 * (sca_startstdcost: org, appnum, entryentity with costaccount, isenabled, isinit).
 */
public class CostAccountHelper {

    /** The org's default cost account for the app, 0L when none (see StartCostHelper). */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appNum) {
        return StartCostHelper.getCostAccountByAccoutOrg(orgId, appNum);
    }

    /**
     * The org's main cost account for the app (entryentity.costaccount.ismainaccount), 0L when
     * none.
     */
    public static Long getMainCostAccount(Long orgId, String appNum) {
        QFilter filter = getOrgAppFilter(orgId, appNum);
        filter.and("entryentity.costaccount.ismainaccount", "=", Boolean.TRUE);
        List<Long> mainIds = queryCostAccountIds(filter);
        return mainIds.isEmpty() ? 0L : mainIds.get(0);
    }

    /** The cost accounts the org has enabled (started) for the app: what its pickers list. */
    public static List<Long> getOrgStdCostAccount(Long orgId, String appNum) {
        QFilter filter = getOrgAppFilter(orgId, appNum);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        return queryCostAccountIds(filter);
    }

    /**
     * The cost accounts the org can use for the app: enabled and initialised in its start record
     * and enabled themselves (the conditions TerminalWipMatCheckRptPlugin and InputOutputRpt put on
     * their default account).
     */
    public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
        QFilter filter = getOrgAppFilter(orgId, appNum);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.isinit", "=", Boolean.TRUE);
        filter.and("entryentity.costaccount.enable", "=", Boolean.TRUE);
        return queryCostAccountIds(filter);
    }

    /** sca_startstdcost rows of the org and app ("aca" when empty). */
    private static QFilter getOrgAppFilter(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", AppIdHelper.appNumOrDefault(appNum));
        return filter;
    }

    /** The distinct cost-account ids of the matching start-record entries, in document order. */
    static List<Long> queryCostAccountIds(QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id", filter.toArray());
        return rows.stream().map(row -> row.getLong("id")).filter(id -> id != 0L).distinct()
                .collect(Collectors.toList());
    }
}
