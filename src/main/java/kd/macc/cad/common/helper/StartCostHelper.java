package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost accounts an org has started (sca_startstdcost) and the periods they run in
 * (cal_sysctrlentity).
 */
public class StartCostHelper {

    /** A picker filter: id in the cost accounts the org has enabled for the app. */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("appnum", "=", appNum);
        List<Long> accountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id", filter.toArray())
                .stream().map(account -> account.getLong("id")).collect(Collectors.toList());
        return new QFilter("id", "in", accountIds);
    }

    /**
     * A period picker filter: the period type the org and cost account run in, from their start
     * period on; any period with a period type when they have no system-control row.
     */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        QFilter result = new QFilter("periodtype", ">", 0L);
        QFilter periodFilter = new QFilter("org", "=", orgId);
        periodFilter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObjectCollection sysCtrl = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod", periodFilter.toArray());
        if (sysCtrl.size() > 0) {
            DynamicObject periodDO = sysCtrl.get(0);
            result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
            if (periodDO.get("startperiod") != null) {
                result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
            }
        }
        return result;
    }
}
