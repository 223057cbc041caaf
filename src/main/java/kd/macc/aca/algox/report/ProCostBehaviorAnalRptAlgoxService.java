package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品成本性态分析: the products stocked in by the calc results (aca_calcresult inventoryentryentity)
 * that the filters select, one row per period and product (auxpty, version), or per period and
 * material group of the standard when onlyMaterialType; only materials classified in the chosen
 * groups (in the standard when none is chosen), each row under its group.
 * <ul>
 * <li>storageqty = Σ over the stock-in bill entries of max(inventoryqty) (an entry repeats its
 * quantity on each of its sub-element rows); actualcost = Σ inventoryamount;
 * actualprice = actualcost / storageqty;</li>
 * <li>with a cost type: standardprice = Σ entryentity.amount (the cost of one unit) of the
 * product's entries (entryentity.material) in its standard cost record (cad_stdcalcrecord of the
 * cost type holding the product, named in calRecordName when given; the latest by calcdate, then
 * id, when several, as in the actual/standard comparison; 0 when none), whatever the row's auxpty
 * and version; standardcost = storageqty × standardprice;</li>
 * <li>diffcost = actualcost − standardcost; diffprice = actualprice − standardprice.</li>
 * </ul>
 * A group row sums storageqty, actualcost and standardcost of its products; its prices are those
 * sums divided by its storageqty. A price is 0 when the quantity is 0, else rounded to 10 places.
 * Without a cost type the standard and difference columns are null. viewSubitem only splits an
 * element's amounts by sub-item, which no column here shows, so it changes no value.
 */
public class ProCostBehaviorAnalRptAlgoxService {

    private static final String ALGO_KEY = ProCostBehaviorAnalRptAlgoxService.class.getName();

    private static final int PRICE_SCALE = 10;

    private static final RowMeta RESULT_META = new RowMeta(new Field[] {new Field("period", DataType.LongType),
            new Field("materialgroup", DataType.LongType), new Field("product", DataType.LongType),
            new Field("productname", DataType.StringType), new Field("modelnum", DataType.StringType),
            new Field("auxpty", DataType.ObjectType), new Field("version", DataType.ObjectType),
            new Field("unit", DataType.StringType), new Field("storageqty", DataType.BigDecimalType),
            new Field("actualcost", DataType.BigDecimalType), new Field("actualprice", DataType.BigDecimalType),
            new Field("standardcost", DataType.BigDecimalType), new Field("standardprice", DataType.BigDecimalType),
            new Field("diffcost", DataType.BigDecimalType), new Field("diffprice", DataType.BigDecimalType)});

    public DataSet getDataSetResult(List<QFilter> filters, Boolean onlyMaterialType, Long costTypeId,
                                    DynamicObject materialGrpStd, DynamicObjectCollection mulMaterialGroup,
                                    boolean viewSubitem, String calRecordName) {
        Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(mulMaterialGroup, materialGrpStd);
        List<QFilter> calcFilters = new ArrayList<>(filters);
        calcFilters.add(new QFilter("inventoryentryentity.invcostobject.material", "in", materialIds));
        DataSet stockIn = QueryServiceHelper.queryDataSet(ALGO_KEY, "aca_calcresult",
                "id,period,inventoryentryentity.sourcebillentry billentry,"
                        + "inventoryentryentity.invcostobject.material product,"
                        + "inventoryentryentity.invcostobject.auxpty auxpty,"
                        + "inventoryentryentity.invcostobject.bomversion.name version,"
                        + "inventoryentryentity.inventoryqty storageqty,inventoryentryentity.inventoryamount actualcost",
                calcFilters.toArray(new QFilter[0]), null);
        // 同一入库分录的数量在各子要素行重复，只计一次
        stockIn = stockIn.groupBy(new String[] {"id", "period", "billentry", "product", "auxpty", "version"})
                .max("storageqty").sum("actualcost").finish()
                .groupBy(new String[] {"period", "product", "auxpty", "version"})
                .sum("storageqty").sum("actualcost").finish();
        QFilter materialFilter = new QFilter("id", "in", materialIds);
        DataSet materials = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_material",
                "id,name,modelnum,baseunit.name unit", materialFilter.toArray(), null);
        QFilter groupFilter = new QFilter("standard", "=", materialGrpStd.getPkValue());
        groupFilter.and("material", "in", materialIds);
        DataSet groups = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialgroupdetail", "material,group",
                groupFilter.toArray(), null);
        stockIn = stockIn.leftJoin(materials).on("product", "id")
                .select(stockIn.getRowMeta().getFieldNames(), new String[] {"name productname", "modelnum", "unit"})
                .finish();
        stockIn = stockIn.leftJoin(groups).on("product", "material")
                .select(stockIn.getRowMeta().getFieldNames(), new String[] {"group materialgroup"}).finish();

        Map<Object, BigDecimal> standardPrices = CadEmptyUtils.isEmpty(costTypeId) ? null
                : getStandardPrices(costTypeId, materialIds, calRecordName);
        List<Object[]> rows = new ArrayList<>(16);
        Map<List<Object>, Object[]> groupRows = new LinkedHashMap<>(16);
        for (Row row : stockIn) {
            BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal("storageqty"));
            BigDecimal cost = BigDecimalUtil.getOrZero(row.getBigDecimal("actualcost"));
            BigDecimal standardCost = null;
            if (standardPrices != null) {
                standardCost = qty.multiply(standardPrices.getOrDefault(row.get("product"), BigDecimal.ZERO));
            }
            if (!Boolean.TRUE.equals(onlyMaterialType)) {
                rows.add(new Object[] {row.get("period"), row.get("materialgroup"), row.get("product"),
                        row.get("productname"), row.get("modelnum"), row.get("auxpty"), row.get("version"),
                        row.get("unit"), qty, cost, null, standardCost, null, null, null});
                continue;
            }
            Object[] groupRow = groupRows.computeIfAbsent(Arrays.asList(row.get("period"), row.get("materialgroup")),
                    key -> new Object[] {key.get(0), key.get(1), null, null, null, null, null, null, BigDecimal.ZERO,
                            BigDecimal.ZERO, null, standardPrices == null ? null : BigDecimal.ZERO, null, null, null});
            groupRow[8] = ((BigDecimal) groupRow[8]).add(qty);
            groupRow[9] = ((BigDecimal) groupRow[9]).add(cost);
            if (standardCost != null) {
                groupRow[11] = ((BigDecimal) groupRow[11]).add(standardCost);
            }
        }
        rows.addAll(groupRows.values());
        rows.forEach(ProCostBehaviorAnalRptAlgoxService::setPrices);
        return Algo.create(ALGO_KEY).createDataSet(rows.iterator(), RESULT_META)
                .orderBy(new String[] {"period", "materialgroup", "product"});
    }

    /** actualprice, standardprice and the differences of a row holding storageqty, actualcost and standardcost. */
    private static void setPrices(Object[] row) {
        BigDecimal qty = (BigDecimal) row[8];
        row[10] = divide((BigDecimal) row[9], qty);
        if (row[11] != null) {
            row[12] = divide((BigDecimal) row[11], qty);
            row[13] = ((BigDecimal) row[9]).subtract((BigDecimal) row[11]);
            row[14] = ((BigDecimal) row[10]).subtract((BigDecimal) row[12]);
        }
    }

    private static BigDecimal divide(BigDecimal amount, BigDecimal qty) {
        return qty.signum() == 0 ? BigDecimal.ZERO
                : amount.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * The standard cost of one unit per product: the sum of its entry amounts in its standard cost record, the one
     * the actual/standard comparison takes (ProCostCmpAnalRptAlgoxService.queryStandardEntries).
     */
    private Map<Object, BigDecimal> getStandardPrices(Long costTypeId, Set<Long> materialIds, String calRecordName) {
        Map<Object, BigDecimal> prices = new HashMap<>(16);
        for (DynamicObject entry : ProCostCmpAnalRptAlgoxService.queryStandardEntries(costTypeId, materialIds,
                calRecordName, "entryentity.amount amount")) {
            prices.merge(entry.get("product"), BigDecimalUtil.getOrZero(entry.getBigDecimal("amount")), BigDecimal::add);
        }
        return prices;
    }
}
