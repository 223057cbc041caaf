package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品实际/标准成本对比分析取数服务.
 * <p>Actual side: the aca_calcresult entries under the filters. Q = the "finalResult" entries' currcomqty (the
 * completed quantity), M and A = the other entries' currcomqty and currcomamount, each summed per row.
 * Standard side: cad_stdcalcrecord of the cost type (only those named in calRecordName, a comma list, when given);
 * per product (its material) the latest record (calcdate, then id) holding it. Its entries give s_q and s_a, the
 * quantity and amount per product unit, summed per row.
 * <p>Rows: per product (material, auxpty, version); per cost object when showCostObject (a product's standard stands
 * beside each of its cost objects); per element and sub-element when showSubelement; per sub-material (with its
 * auxpty and version) when showMaterialDetail. With viewSubitem an entry's sub-item element and sub-element
 * (subdetail.selement/ssubelement) replace its own where set; on the actual side an entry with sub-item data
 * (subdetail.ssubelement > 0) counts with the sub-item's amount (subdetail.scurrcomamount) and no quantity. The
 * standard side keeps the entry's quantity and amount: the standard records carry no sub-item amount.
 * <p>Formulas (x/0 = 0, results at 4 decimals): comuse = M, price = A/M, convqty = M/Q, convamt = A/Q;
 * cmpcomuse = s_q*Q, cmpprice = s_a/s_q, cmpconvqty = s_q, cmpconvamt = s_a; alldiff = convamt - cmpconvamt,
 * matqtydiff = (convqty - cmpconvqty)*cmpprice, matamtdiff = alldiff - matqtydiff (= (price - cmpprice)*convqty
 * when M is not 0); convamtshow, cmpconvamtshow, alldiffshow = convamt, cmpconvamt, alldiff (shown without
 * material detail).
 */
public class ProCostCmpAnalRptAlgoxService {

    private static final String STD_ENTITY = "cad_stdcalcrecord";

    /** The entry fields both sides read; %s the quantity and amount fields. */
    private static final String LINE_SELECT = "entryentity.element element,entryentity.subelement subelement,"
            + "entryentity.submaterial submaterial,entryentity.subauxpty matauxpty,"
            + "entryentity.submatversion.name matversion,entryentity.%s qty,entryentity.%s amount";

    /** The sub-item fields, read with viewSubitem only: a query gives a line once per sub-item. */
    private static final String SUBITEM_SELECT = ",entryentity.subdetail.selement selement,"
            + "entryentity.subdetail.ssubelement ssubelement";

    /** The actual side's sub-item amount, read with viewSubitem only. */
    private static final String SUBITEM_AMOUNT_SELECT = ",entryentity.subdetail.scurrcomamount samount";

    private static final String[] KEY_FIELDS = {"product", "baseunit", "auxpty", "version", "costobject",
            "costobjectname", "srcbillnumber", "srcbillrow", "element", "elementname", "subelement", "subelementname",
            "submaterial", "submaterialname", "matmodelnum", "matbaseunit", "matauxpty", "matversion"};

    private static final String[] AMOUNT_FIELDS = {"comuse", "price", "convqty", "convamt", "cmpcomuse", "cmpprice",
            "cmpconvqty", "cmpconvamt", "matqtydiff", "matamtdiff", "alldiff", "convamtshow", "cmpconvamtshow",
            "alldiffshow"};

    private static final Set<String> TEXT_FIELDS = new LinkedHashSet<>(Arrays.asList("auxpty", "version",
            "costobjectname", "srcbillnumber", "elementname", "subelementname", "submaterialname", "matmodelnum",
            "matauxpty", "matversion"));

    private static final Comparator<DynamicObject> COMPARE_RECORDS = Comparator
            .comparing((DynamicObject r) -> r.getDate("calcdate"), Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparingLong(r -> r.getLong("id"));

    public DataSet getDataSetResult(List<QFilter> filters, Boolean showCostObject, Boolean showSubelement,
            Boolean showMaterialDetail, Long costTypeId, boolean viewSubitem, String calRecordName) {
        boolean byCostObject = Boolean.TRUE.equals(showCostObject);
        boolean byElement = Boolean.TRUE.equals(showSubelement);
        boolean byMaterial = Boolean.TRUE.equals(showMaterialDetail);
        // 实际：完工数量 Q（按行头），耗用 M、金额 A（按行头、明细）
        Map<List<Object>, BigDecimal> completedQty = new TreeMap<>(ProCostCmpAnalRptAlgoxService::compareKeys);
        Map<List<Object>, Map<List<Object>, BigDecimal[]>> actual = new HashMap<>();
        String select = "entryentity.type type,entryentity.relacostobject.material product,entryentity.auxpty auxpty,"
                + "entryentity.matversion.name version,entryentity.relacostobject costobject,"
                + String.format(LINE_SELECT, "currcomqty", "currcomamount")
                + (viewSubitem ? SUBITEM_SELECT + SUBITEM_AMOUNT_SELECT : "");
        for (DynamicObject row : QueryServiceHelper.query("aca_calcresult", select, filters.toArray(new QFilter[0]))) {
            List<Object> head = Arrays.asList(row.get("product"), row.get("auxpty"), row.get("version"),
                    byCostObject ? row.get("costobject") : null);
            BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal("qty"));
            completedQty.merge(head, "finalResult".equals(row.getString("type")) ? qty : BigDecimal.ZERO, BigDecimal::add);
            if (!"finalResult".equals(row.getString("type"))) {
                addLine(actual.computeIfAbsent(head, k -> new HashMap<>()), row, byElement, byMaterial, viewSubitem,
                        true);
            }
        }
        Map<Object, Map<List<Object>, BigDecimal[]>> standard = getStandard(completedQty.keySet(), costTypeId,
                calRecordName, byElement, byMaterial, viewSubitem);

        List<Object[]> rows = new ArrayList<>();
        completedQty.forEach((head, q) -> {
            Map<List<Object>, BigDecimal[]> actLines = actual.getOrDefault(head, new HashMap<>());
            Map<List<Object>, BigDecimal[]> stdLines = standard.getOrDefault(head.get(0), new HashMap<>());
            Set<List<Object>> lines = new TreeSet<>(ProCostCmpAnalRptAlgoxService::compareKeys);
            lines.addAll(actLines.keySet());
            lines.addAll(stdLines.keySet());
            if (lines.isEmpty()) {
                lines.add(Arrays.asList(null, null, null, null, null));
            }
            for (List<Object> line : lines) {
                rows.add(toRow(head, line, q, actLines.get(line), stdLines.get(line)));
            }
        });
        fillNames(rows);
        Field[] fields = new Field[KEY_FIELDS.length + AMOUNT_FIELDS.length];
        for (int i = 0; i < KEY_FIELDS.length; i++) {
            fields[i] = new Field(KEY_FIELDS[i], TEXT_FIELDS.contains(KEY_FIELDS[i]) ? DataType.StringType : DataType.LongType);
        }
        for (int i = 0; i < AMOUNT_FIELDS.length; i++) {
            fields[KEY_FIELDS.length + i] = new Field(AMOUNT_FIELDS[i], DataType.BigDecimalType);
        }
        return Algo.create(getClass().getName()).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    /** 标准：每个产品取最新（calcdate，再 id）的标准成本计算记录，按明细汇总单位数量、单位金额 */
    private Map<Object, Map<List<Object>, BigDecimal[]>> getStandard(Collection<List<Object>> heads, Long costTypeId,
            String calRecordName, boolean byElement, boolean byMaterial, boolean viewSubitem) {
        Map<Object, Map<List<Object>, BigDecimal[]>> standard = new HashMap<>();
        if (CadEmptyUtils.isEmpty(costTypeId) || heads.isEmpty()) {
            return standard;
        }
        Set<Object> products = new LinkedHashSet<>();
        heads.forEach(head -> products.add(head.get(0)));
        for (DynamicObject row : queryStandardEntries(costTypeId, products, calRecordName,
                String.format(LINE_SELECT, "qty", "amount") + (viewSubitem ? SUBITEM_SELECT : ""))) {
            addLine(standard.computeIfAbsent(row.get("product"), k -> new HashMap<>()), row, byElement, byMaterial,
                    viewSubitem, false);
        }
        return standard;
    }

    /**
     * The entries (id, calcdate, product and the fields of select) of each product's standard cost record: among the
     * cost type's cad_stdcalcrecord holding the product (only those named in calRecordName, a comma list, when
     * given), the latest by calcdate, then id.
     */
    static List<DynamicObject> queryStandardEntries(Long costTypeId, Collection<?> products, String calRecordName,
            String select) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("entryentity.material", "in", products));
        if (!CadEmptyUtils.isEmpty(calRecordName)) {
            List<String> names = new ArrayList<>();
            Arrays.stream(calRecordName.split(",")).map(String::trim).filter(n -> !n.isEmpty()).forEach(names::add);
            filter.and(new QFilter("name", "in", names));
        }
        List<DynamicObject> rows = QueryServiceHelper.query(STD_ENTITY,
                "id,calcdate,entryentity.material product," + select, filter.toArray());
        Map<Object, DynamicObject> latest = new HashMap<>();
        for (DynamicObject row : rows) {
            latest.merge(row.get("product"), row, (a, b) -> COMPARE_RECORDS.compare(a, b) >= 0 ? a : b);
        }
        rows.removeIf(row -> row.getLong("id") != latest.get(row.get("product")).getLong("id"));
        return rows;
    }

    /** 明细键（要素、子要素、子物料及其辅助属性、版本，按开关取舍），数量、金额累加；实际侧的子项取子项金额、无数量 */
    private static void addLine(Map<List<Object>, BigDecimal[]> lines, DynamicObject row, boolean byElement,
            boolean byMaterial, boolean viewSubitem, boolean actualSide) {
        Object element = row.get("element");
        Object subelement = row.get("subelement");
        if (viewSubitem && row.getLong("selement") > 0L) {
            element = row.get("selement");
        }
        if (viewSubitem && row.getLong("ssubelement") > 0L) {
            subelement = row.get("ssubelement");
        }
        List<Object> line = Arrays.asList(byElement ? element : null, byElement ? subelement : null,
                byMaterial ? row.get("submaterial") : null, byMaterial ? row.get("matauxpty") : null,
                byMaterial ? row.get("matversion") : null);
        boolean subItem = actualSide && viewSubitem && row.getLong("ssubelement") > 0L;
        BigDecimal[] sums = lines.computeIfAbsent(line, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        sums[0] = sums[0].add(subItem ? BigDecimal.ZERO : BigDecimalUtil.getOrZero(row.getBigDecimal("qty")));
        sums[1] = sums[1].add(BigDecimalUtil.getOrZero(row.getBigDecimal(subItem ? "samount" : "amount")));
    }

    private static Object[] toRow(List<Object> head, List<Object> line, BigDecimal q, BigDecimal[] act, BigDecimal[] std) {
        BigDecimal m = act == null ? BigDecimal.ZERO : act[0];
        BigDecimal a = act == null ? BigDecimal.ZERO : act[1];
        BigDecimal sq = std == null ? BigDecimal.ZERO : std[0];
        BigDecimal sa = std == null ? BigDecimal.ZERO : std[1];
        BigDecimal convqty = round(divide(m, q));
        BigDecimal convamt = round(divide(a, q));
        BigDecimal cmpprice = round(divide(sa, sq));
        BigDecimal alldiff = convamt.subtract(round(sa));
        BigDecimal matqtydiff = round(convqty.subtract(sq).multiply(cmpprice));
        Object[] row = new Object[KEY_FIELDS.length + AMOUNT_FIELDS.length];
        row[0] = head.get(0);
        row[2] = head.get(1);
        row[3] = head.get(2);
        row[4] = head.get(3);
        row[8] = line.get(0);
        row[10] = line.get(1);
        row[12] = line.get(2);
        row[16] = line.get(3);
        row[17] = line.get(4);
        Object[] amounts = {round(m), round(divide(a, m)), convqty, convamt, round(sq.multiply(q)), cmpprice, round(sq),
                round(sa), matqtydiff, alldiff.subtract(matqtydiff), alldiff, convamt, round(sa), alldiff};
        System.arraycopy(amounts, 0, row, KEY_FIELDS.length, amounts.length);
        return row;
    }

    /** 产品、子物料、成本对象、要素、子要素的名称等，从各自的基础资料读取 */
    private static void fillNames(List<Object[]> rows) {
        Map<Long, DynamicObject> materials = load("bd_material", "id,name,modelnum,baseunit", rows, 0, 12);
        Map<Long, DynamicObject> costObjects = load("cad_costobject", "id,name,srcbillnumber,srcbillrow", rows, 4);
        Map<Long, DynamicObject> elements = load("cad_costelement", "id,name", rows, 8);
        Map<Long, DynamicObject> subelements = load("cad_subelement", "id,name", rows, 10);
        for (Object[] row : rows) {
            DynamicObject product = materials.get(id(row[0]));
            row[1] = product == null ? null : product.get("baseunit");
            DynamicObject costObject = costObjects.get(id(row[4]));
            if (costObject != null) {
                row[5] = costObject.getString("name");
                row[6] = costObject.getString("srcbillnumber");
                row[7] = costObject.get("srcbillrow");
            }
            row[9] = name(elements.get(id(row[8])));
            row[11] = name(subelements.get(id(row[10])));
            DynamicObject material = materials.get(id(row[12]));
            if (material != null) {
                row[13] = material.getString("name");
                row[14] = material.getString("modelnum");
                row[15] = material.get("baseunit");
            }
        }
    }

    private static Map<Long, DynamicObject> load(String entity, String fields, List<Object[]> rows, int... columns) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] row : rows) {
            for (int column : columns) {
                if (!CadEmptyUtils.isEmpty(row[column])) {
                    ids.add(id(row[column]));
                }
            }
        }
        Map<Long, DynamicObject> result = new HashMap<>();
        if (!ids.isEmpty()) {
            QueryServiceHelper.query(entity, fields, new QFilter("id", "in", ids).toArray())
                    .forEach(doc -> result.put(doc.getLong("id"), doc));
        }
        return result;
    }

    private static Long id(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }

    private static String name(DynamicObject doc) {
        return doc == null ? null : doc.getString("name");
    }

    private static BigDecimal divide(BigDecimal a, BigDecimal b) {
        return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal round(BigDecimal value) {
        return value.setScale(4, RoundingMode.HALF_UP);
    }

    /** 键的排序：逐项比较，空值在前 */
    private static int compareKeys(List<Object> a, List<Object> b) {
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            int result = x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1)
                    : x instanceof Number && y instanceof Number ? Long.compare(((Number) x).longValue(), ((Number) y).longValue())
                    : x.toString().compareTo(y.toString());
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
