package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The currency of a cost account, for the reports' currency field.
 */
public class CurrencyHelper {

    /** The currency id of the cost account's calculation policy, null when none (see CalcRptHelper). */
    public static Object getCurrency(DynamicObject costAccount) {
        return CalcRptHelper.getCurrency(costAccount);
    }
}
