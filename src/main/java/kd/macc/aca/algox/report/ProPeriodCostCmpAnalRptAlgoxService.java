package kd.macc.aca.algox.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.common.ProPeriodCmpParam;
import kd.macc.aca.algox.utils.MaterialGroupHelper;

/**
 * 产品期间成本对比分析: the calc results (aca_calcresult) under the query filters, once for the target
 * period (cur*) and once for the comparison period (cmp*), side by side per line. A line is a product
 * (product, auxpty, version; a material group of the standard instead when onlyMaterialType), with its
 * element and sub-element when isElementDetail or isMaterialDetail, and its sub-material when
 * isMaterialDetail. With groups chosen, only their products count. In each period:
 * <pre>
 * Q = sum currcomqty of the product's (group's) finalResult entries       completed quantity
 * A = sum currcomamount, U = sum currcomqty of the line's other entries  completed cost, sub-material use
 * comuse = U / Q, price = A / U (sub-material rows only), comunitcost = comunitcostview = A / Q
 * </pre>
 * A divisor of 0 gives an empty value, and so does a line missing in that period. With viewSubitem an
 * entry with sub-item data (subdetail.ssubelement > 0) counts under the sub-item's element and
 * sub-element with the sub-item's amount (subdetail.scurrcomamount) and no use.
 */
public class ProPeriodCostCmpAnalRptAlgoxService {

    private static final String ALGO_KEY = ProPeriodCostCmpAnalRptAlgoxService.class.getName();

    private static final String[] QTY_KEYS = {"materialgroup", "product", "auxpty", "version"};

    private static final String[] KEYS = {"materialgroup", "product", "auxpty", "version", "element", "elementname",
            "subelement", "subelementname", "material", "submatversion", "subauxpty"};

    private static final String[] VALUES = {"comuse", "price", "comunitcost", "comunitcostview"};

    private static final String SELECT = "entryentity.type type,entryentity.relacostobject.material product,"
            + "entryentity.auxpty auxpty,entryentity.matversion.name version,"
            + "entryentity.element.number element,entryentity.element.name elementname,"
            + "entryentity.subelement.number subelement,entryentity.subelement.name subelementname,"
            + "entryentity.submaterial material,entryentity.submatversion.name submatversion,entryentity.subauxpty subauxpty,"
            + "entryentity.currcomqty qty,entryentity.currcomqty use,entryentity.currcomamount amount";

    private static final String SUBITEM_SELECT = ",entryentity.subdetail.ssubelement ssubitem,"
            + "entryentity.subdetail.selement.number selement,entryentity.subdetail.selement.name selementname,"
            + "entryentity.subdetail.ssubelement.number ssubelement,entryentity.subdetail.ssubelement.name ssubelementname,"
            + "entryentity.subdetail.scurrcomamount samount";

    public DataSet getDataSetResult(ProPeriodCmpParam param) {
        List<QFilter> filters = new ArrayList<>(param.getQueryFilter());
        if (param.getMulMaterialGroup() != null) {
            filters.add(new QFilter("entryentity.relacostobject.material", "in",
                    MaterialGroupHelper.getClassifiedMaterialId(param.getMulMaterialGroup(), false, param.getMaterialGrpStd())));
        }
        DataSet cur = getPeriodDataSet(param, filters, param.getCurPeriod(), "cur", "cmp");
        DataSet cmp = getPeriodDataSet(param, filters, param.getCmpPeriod(), "cmp", "cur");
        GroupbyDataSet group = cur.union(cmp.select(cur.getRowMeta().getFieldNames())).groupBy(KEYS);
        for (String value : VALUES) {
            group = group.sum("cur" + value).sum("cmp" + value);
        }
        DataSet result = group.finish().orderBy(new String[]{"materialgroup", "product", "auxpty", "version", "element",
                "subelement", "material"});
        result = joinMaterial(result, "product", "productname", "modelnum", "unit");
        result = joinMaterial(result, "material", "materialname", "matmodelnum", "matunit");
        return result.select(new String[]{"materialgroup", "product", "productname", "modelnum", "unit", "auxpty",
                "version", "element", "elementname", "subelement", "subelementname", "material", "materialname",
                "matmodelnum", "matunit", "submatversion", "subauxpty", "curcomuse", "curprice", "curcomunitcost",
                "cmpcomuse", "cmpprice", "cmpcomunitcost", "curcomunitcostview", "cmpcomunitcostview"});
    }

    /** The lines of one period: the keys, this period's values under prefix, the other's empty. */
    private DataSet getPeriodDataSet(ProPeriodCmpParam param, List<QFilter> filters, Long periodId, String prefix,
                                     String otherPrefix) {
        List<QFilter> periodFilters = new ArrayList<>(filters);
        periodFilters.add(new QFilter("period", "=", periodId));
        boolean viewSubitem = param.isViewSubitem();
        DataSet src = QueryServiceHelper.queryDataSet(ALGO_KEY, "aca_calcresult", viewSubitem ? SELECT + SUBITEM_SELECT : SELECT,
                periodFilters.toArray(new QFilter[0]), null);
        if (viewSubitem) {
            String sub = "ssubitem > 0 and type <> 'finalResult'";
            src = src.select(new String[]{"type", "product", "auxpty", "version",
                    "case when " + sub + " then selement else element end as element",
                    "case when " + sub + " then selementname else elementname end as elementname",
                    "case when " + sub + " then ssubelement else subelement end as subelement",
                    "case when " + sub + " then ssubelementname else subelementname end as subelementname",
                    "material", "submatversion", "subauxpty", "qty",
                    "case when " + sub + " then 0 else use end as use",
                    "case when " + sub + " then samount else amount end as amount"});
        }
        DataSet groups = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialgroupdetail", "material,group",
                new QFilter("standard", "=", param.getMaterialGrpStd().getLong("id")).toArray(), null);
        src = src.leftJoin(groups).on("product", "material").select(src.getRowMeta().getFieldNames(),
                new String[]{"group materialgroup"}).finish();
        boolean material = param.getIsMaterialDetail();
        boolean element = material || param.getIsElementDetail();
        boolean product = !param.isOnlyMaterialType();
        src = src.select(new String[]{"type", "materialgroup", keep(product, "product"), keep(product, "auxpty"),
                keep(product, "version"), keep(element, "element"), keep(element, "elementname"), keep(element, "subelement"),
                keep(element, "subelementname"), keep(material, "material"), keep(material, "submatversion"),
                keep(material, "subauxpty"), "qty", "use", "amount"});
        DataSet qty = src.copy().filter("type = 'finalResult'").groupBy(QTY_KEYS).sum("qty").finish();
        DataSet lines = src.filter("type <> 'finalResult' and (amount is not null and amount <> 0 or use is not null and use <> 0)")
                .groupBy(KEYS).sum("amount").sum("use").finish();
        lines = lines.leftJoin(qty).on("materialgroup", "materialgroup").on("product", "product").on("auxpty", "auxpty")
                .on("version", "version").select(lines.getRowMeta().getFieldNames(), new String[]{"qty"}).finish();
        List<String> fields = new ArrayList<>(List.of(KEYS));
        fields.add(material ? perUnit("use", "qty") + prefix + "comuse" : "null as " + prefix + "comuse");
        fields.add(material ? perUnit("amount", "use") + prefix + "price" : "null as " + prefix + "price");
        fields.add(perUnit("amount", "qty") + prefix + "comunitcost");
        fields.add(perUnit("amount", "qty") + prefix + "comunitcostview");
        for (String value : VALUES) {
            fields.add("null as " + otherPrefix + value);
        }
        return lines.select(fields.toArray(new String[0]));
    }

    /** value / divisor, empty when the divisor is 0; the alias follows. */
    private static String perUnit(String value, String divisor) {
        return "case when " + divisor + " = 0 then null else " + value + " / " + divisor + " end as ";
    }

    /** The field when the level shows it, else an empty field of that name. */
    private static String keep(boolean shown, String field) {
        return shown ? field : "null as " + field;
    }

    /** Adds the name, model and base unit name of the bd_material in the field. */
    private static DataSet joinMaterial(DataSet dataSet, String field, String name, String modelNum, String unit) {
        Set<Object> ids = new HashSet<>(16);
        dataSet.copy().forEach(row -> ids.add(row.get(field)));
        DataSet materials = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_material",
                "id,name " + name + ",modelnum " + modelNum + ",baseunit.name " + unit,
                new QFilter("id", "in", ids).toArray(), null);
        return dataSet.leftJoin(materials).on(field, "id").select(dataSet.getRowMeta().getFieldNames(),
                new String[]{name, modelNum, unit}).finish();
    }
}
