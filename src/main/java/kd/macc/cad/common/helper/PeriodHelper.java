package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Period look-ups of the cost reports, over bd_period.
 */
public class PeriodHelper {

    private static final String PERIOD_FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate";

    /**
     * The period of the same period type that ends last before the given one begins (adjustment
     * periods left out), or null when there is none.
     */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", PERIOD_FIELDS,
                new QFilter("id", "=", periodId).toArray());
        if (period == null || period.getDate("begindate") == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        filter.and("enddate", "<", period.getDate("begindate"));
        filter.and("isadjustperiod", "=", Boolean.FALSE);
        return QueryServiceHelper.query("bd_period", PERIOD_FIELDS, filter.toArray(), "enddate desc")
                .stream().findFirst().orElse(null);
    }

    /**
     * The cost account's current period (cal_sysctrlentity entry.currentperiod of its first
     * system-control row), or null when it has none.
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        return getSysCtrlPeriod(costAccountId, "currentperiod");
    }

    /**
     * The cost account's start (enable) period (cal_sysctrlentity entry.startperiod of its first
     * system-control row), or null when it has none.
     */
    public static DynamicObject getStartPeriod(Long costAccountId) {
        return getSysCtrlPeriod(costAccountId, "startperiod");
    }

    /**
     * The ids of every period of the start period's type from the start to the end period, both
     * included, in date order (adjustment periods in between included); empty when either is
     * missing or the end is before the start.
     */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        DynamicObject start = getFullPeriod(startPeriod);
        DynamicObject end = getFullPeriod(endPeriod);
        if (start == null || end == null || start.get("begindate") == null || end.get("begindate") == null) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("periodtype", "=", start.getLong("periodtype"));
        filter.and("begindate", ">=", start.getDate("begindate"));
        filter.and("begindate", "<=", end.getDate("begindate"));
        return QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate asc,periodnumber asc")
                .stream().map(period -> period.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Orders two periods by begin date, then by year and period number: above 0 when period1 is
     * later, 0 when they are the same, below 0 when it is earlier. A missing period is the
     * earliest.
     */
    public static int compare2period(DynamicObject period1, DynamicObject period2) {
        DynamicObject p1 = getFullPeriod(period1);
        DynamicObject p2 = getFullPeriod(period2);
        if (p1 == null || p2 == null) {
            return p1 == null ? (p2 == null ? 0 : -1) : 1;
        }
        Date begin1 = p1.get("begindate") == null ? null : p1.getDate("begindate");
        Date begin2 = p2.get("begindate") == null ? null : p2.getDate("begindate");
        if (begin1 != null && begin2 != null && begin1.compareTo(begin2) != 0) {
            return begin1.compareTo(begin2);
        }
        int result = Long.compare(p1.getLong("periodyear"), p2.getLong("periodyear"));
        if (result == 0) {
            result = Long.compare(p1.getLong("periodnumber"), p2.getLong("periodnumber"));
        }
        return result;
    }

    /** The bd_period document of the cal_sysctrlentity entry field for the cost account, or null. */
    private static DynamicObject getSysCtrlPeriod(Long costAccountId, String periodField) {
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return null;
        }
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry." + periodField + " period",
                new QFilter("entry.costaccount", "=", costAccountId).toArray());
        if (sysCtrl == null || CadEmptyUtils.isEmpty(sysCtrl.get("period"))) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_period", PERIOD_FIELDS,
                new QFilter("id", "=", sysCtrl.getLong("period")).toArray());
    }

    /** The period as given when it holds its begin date, else its bd_period document (null if none). */
    private static DynamicObject getFullPeriod(DynamicObject period) {
        if (period == null || period.get("begindate") != null) {
            return period;
        }
        return QueryServiceHelper.queryOne("bd_period", PERIOD_FIELDS,
                new QFilter("id", "=", period.getPkValue()).toArray());
    }
}
