package kd.macc.aca.algox.costcalc.common;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;

/**
 * Static helpers of the actual cost calculation.
 */
public class ActCalcHelper {

    /** The Long values of a column; see ActCostCalcDataInputFactory.getLongIdSetFromDs. */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String column, boolean copy) {
        return new ActCostCalcDataInputFactory().getLongIdSetFromDs(ds, column, copy);
    }
}
