package kd.macc.cad.common.helper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The cost accounts an org has started (sca_startstdcost) and the periods they run in
 * (cal_sysctrlentity).
 */
public class StartCostHelper {

    /**
     * The org's default cost account for the app: its only usable account, else its main account
     * when that one is usable, else 0L (no default). Usable and main as CostAccountHelper gives
     * them. The one logic behind every getCostAccountByAccoutOrg.
     */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appNum) {
        if (orgId == null) {
            return 0L;
        }
        List<Long> usableIds = CostAccountHelper.getOrgUseStdCostAccount(orgId, appNum);
        if (usableIds.isEmpty()) {
            return 0L;
        }
        if (usableIds.size() == 1) {
            return usableIds.get(0);
        }
        Long mainId = CostAccountHelper.getMainCostAccount(orgId, appNum);
        if (CadEmptyUtils.isEmpty(mainId)) {
            return 0L;
        }
        return usableIds.contains(mainId) ? mainId : 0L;
    }

    /**
     * A cost-account picker filter: id in the accounts the org has enabled for the app; with
     * costAccountIds given (one id or a collection), only those of them. Null means no narrowing.
     */
    public static QFilter getEnableQfilterByOrg(Long orgId, Object costAccountIds, String appNum) {
        QFilter filter = getEnabledCostAccountIdsFilter(orgId, appNum);
        if (costAccountIds != null) {
            filter.and(new QFilter("id", "in", costAccountIds));
        }
        return filter;
    }

    /** A picker filter: id in the cost accounts the org has enabled for the app. */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appNum) {
        return getEnabledCostAccountIdsFilter(Collections.<Object>singletonList(orgId), appNum);
    }

    /**
     * A picker filter: id in the cost accounts any of the orgs has enabled for the app (each org's
     * list from CostAccountHelper.getOrgStdCostAccount); matches nothing when there are none.
     */
    public static QFilter getEnabledCostAccountIdsFilter(List<Object> orgIds, String appNum) {
        List<Long> accountIds = orgIds == null ? Collections.emptyList() : orgIds.stream()
                .filter(orgId -> !CadEmptyUtils.isEmpty(orgId))
                .flatMap(orgId -> CostAccountHelper.getOrgStdCostAccount(Long.valueOf(orgId.toString()), appNum).stream())
                .distinct()
                .collect(Collectors.toList());
        return new QFilter("id", "in", accountIds);
    }

    /**
     * A cost-account picker filter: id in the accounts started and initialised for the app (in any
     * org); null when there is none, which the callers take as "nothing to pick".
     */
    public static QFilter getIsinitCostAccountFilter(String appNum) {
        List<Long> accountIds = CostAccountHelper.queryCostAccountIds(getIsinitFilter(appNum));
        if (accountIds.isEmpty()) {
            return null;
        }
        return new QFilter("id", "in", accountIds);
    }

    /** Whether the cost account is started and initialised for the app (in any org). */
    public static boolean isInit(Long costAccountId, String appNum) {
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return false;
        }
        QFilter filter = getIsinitFilter(appNum);
        filter.and("entryentity.costaccount", "=", costAccountId);
        return QueryServiceHelper.exists("sca_startstdcost", filter.toArray());
    }

    /**
     * A period picker filter: the period type the org and cost account run in, from their start
     * period on; any period with a period type when they have no system-control row.
     */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        QFilter result = new QFilter("periodtype", ">", 0L);
        QFilter sysCtrlFilter = new QFilter("org", "=", orgId);
        sysCtrlFilter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObjectCollection sysCtrl = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod", sysCtrlFilter.toArray());
        if (sysCtrl.size() > 0) {
            DynamicObject periodDO = sysCtrl.get(0);
            result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
            if (periodDO.get("startperiod") != null) {
                result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
            }
        }
        return result;
    }

    /** sca_startstdcost rows of the app whose account is started (isenabled) and initialised (isinit). */
    private static QFilter getIsinitFilter(String appNum) {
        QFilter filter = new QFilter("appnum", "=", AppIdHelper.appNumOrDefault(appNum));
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.isinit", "=", Boolean.TRUE);
        return filter;
    }
}
