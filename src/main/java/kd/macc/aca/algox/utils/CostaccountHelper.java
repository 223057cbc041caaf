package kd.macc.aca.algox.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost account (cal_bd_costaccount) settings read by the reports.
 */
public class CostaccountHelper {

    /**
     * Whether the cost account keeps its cost elements by sub-item (专项/工序分项,
     * cal_bd_costaccount.enablesubitem). Only then do the reports offer "显示分项数据"; false for
     * no account or an unknown one.
     */
    public static boolean getCostElementByCostAccount(Long costAccountId) {
        if (costAccountId == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and("enablesubitem", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }
}
