package kd.macc.aca.algox.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Period (bd_period) look-ups of the report calculations.
 */
public class PeriodHelper {

    /**
     * 本年各期间: the ids of the periods of the same period type and year as the given one whose
     * period number is not after its own, the period itself included, in period-number order. For
     * example period 3 of a year gives {1, 2, 3}. Empty when the period is unknown.
     */
    public static Set<Long> getCurPeriodYear(Long periodId) {
        Set<Long> periodIds = new LinkedHashSet<>(16);
        if (periodId == null) {
            return periodIds;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodtype,periodyear,periodnumber",
                new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return periodIds;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        filter.and("periodyear", "=", period.getInt("periodyear"));
        filter.and("periodnumber", "<=", period.getInt("periodnumber"));
        for (DynamicObject yearPeriod : QueryServiceHelper.query("bd_period", "id", filter.toArray(), "periodnumber asc")) {
            periodIds.add(yearPeriod.getLong("id"));
        }
        return periodIds;
    }
}
