package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
