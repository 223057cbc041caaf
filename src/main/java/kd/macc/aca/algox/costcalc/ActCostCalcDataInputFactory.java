package kd.macc.aca.algox.costcalc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the cost objects that the actual cost calculation takes as input.
 */
public class ActCostCalcDataInputFactory {

    /**
     * The given main cost objects of the org together with the joint and by-product cost objects
     * that name one of them as their main cost object (cad_costobject.maincostobject), kept only
     * when their product type is one of the given types. One column: costObjectId.
     */
    public DataSet getMainJoinSideCostobjDsFromMainId(Long orgId, Set<Long> mainCostObjectIds, String[] productTypes) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("producttype", "in", productTypes);
        filter.and(new QFilter("id", "in", mainCostObjectIds).or("maincostobject", "in", mainCostObjectIds));
        return QueryServiceHelper.queryDataSet("getMainJoinSideCostobjDsFromMainId", "cad_costobject",
                "id costObjectId", filter.toArray(), null);
    }

    /**
     * The Long values of a column. With copy the data set is read through a copy and stays
     * readable; null values are left out.
     */
    public Set<Long> getLongIdSetFromDs(DataSet ds, String column, boolean copy) {
        Set<Long> ids = new HashSet<>(16);
        for (Row row : copy ? ds.copy() : ds) {
            Long id = row.getLong(column);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }
}
