package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产品单位成本对比表（横向）取数. Reads the aca_calcresult entries of the base periods (baseFilter) and of
 * the comparison periods (cmpFilter). A column key S is a product (entryentity.relacostobject.material),
 * or with onlyMaterialType the group of the standard that classifies it, taken at level {@code level}
 * of the group tree (root = 1; not above the chosen materialGroup, whose sub-tree alone counts; a group
 * shallower than the level stands for itself). Keys are ordered by number, at most showCount; S is
 * "p"+material id or "g"+group id, the caption "number/name". Rows: element, then sub-element
 * (isShowSubElement), then sub-material, version and aux property (isShowMaterialDetail). Per key S and
 * period set, over S's products:
 * <pre>
 *   Q = Σ currcomqty of the finalResult entries            (completed product quantity)
 *   U = Σ currcomqty, A = Σ currcomamount of the row's entries (element ≠ 0, not finalResult)
 *   count S = U / Q, cost S = A / Q (base periods); cmpcount S, cmpcost S the same (comparison periods)
 * </pre>
 * at scale 10, HALF_UP; null when Q is 0. hidebaseunit: the sub-material's base unit (material rows
 * only); subcurrency: the calc results' currency. mulMaterialGroup is not read: in product mode the
 * filters already hold the products taken from the groups.
 */
public class ProUnitCostComRptAlgoxService {

    private static final String CALC_SELECT = "currency, entryentity.type type, entryentity.relacostobject.material product,"
            + "entryentity.element element, entryentity.element.number elemnumber, entryentity.element.name elemname,"
            + "entryentity.subelement subelement, entryentity.subelement.number subelementnumber,"
            + "entryentity.subelement.name subelementname, entryentity.submaterial submaterial,"
            + "entryentity.submatversion.name submatversion, entryentity.subauxpty submatauxpty,"
            + "entryentity.currcomqty qty, entryentity.currcomamount amount";

    private static final String[] ROW_FIELDS = {"elemumber", "elemname", "subelement", "subelementname", "material",
            "materialname", "modelnum", "modelunit", "convsubmatver", "convsubauxpty"};

    private static final String[] PREFIXES = {"count", "cmpcount", "cost", "cmpcost"};

    @SuppressWarnings("unchecked")
    public DataSet getDataSetResult(DynamicObjectCollection mulMaterialGroup, DynamicObject materialGrpStd,
                                    Map<String, String> dynamicColumnMap, Map<String, Object> params,
                                    DynamicObject materialGroup) {
        boolean showSubElement = Boolean.TRUE.equals(params.get("isShowSubElement"));
        boolean showMaterial = Boolean.TRUE.equals(params.get("isShowMaterialDetail"));
        List<List<DynamicObject>> entries = Arrays.asList(
                query((List<QFilter>) params.get("baseFilter")), query((List<QFilter>) params.get("cmpFilter")));
        Set<Long> productIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        entries.forEach(list -> list.forEach(e -> {
            productIds.add(e.getLong("product"));
            materialIds.add(e.getLong("submaterial"));
        }));
        materialIds.addAll(productIds);
        Map<Long, DynamicObject> materials = byId(QueryServiceHelper.query("bd_material",
                "id,number,name,modelnum,baseunit,baseunit.name unitname", new QFilter("id", "in", materialIds).toArray()));
        // 产品 -> 列键（产品或物料分类）
        Map<Long, DynamicObject> keyOfProduct = new HashMap<>(16);
        if (Boolean.TRUE.equals(params.get("onlyMaterialType"))) {
            classify(productIds, materialGrpStd, materialGroup, (Integer) params.get("level"), keyOfProduct);
        } else {
            productIds.stream().filter(materials::containsKey).forEach(id -> keyOfProduct.put(id, materials.get(id)));
        }
        List<DynamicObject> keys = keyOfProduct.values().stream().distinct()
                .sorted(Comparator.comparing(k -> k.getString("number")))
                .limit((Integer) params.get("showCount")).collect(Collectors.toList());
        String prefix = Boolean.TRUE.equals(params.get("onlyMaterialType")) ? "g" : "p";
        Map<Object, Integer> keyIndex = new HashMap<>(16);
        for (DynamicObject key : keys) {
            keyIndex.put(key.getPkValue(), keyIndex.size());
            dynamicColumnMap.put(key.getString("number") + "/" + key.getString("name"), prefix + key.getPkValue());
        }
        int n = keys.size();
        // per period set and key: Q; per row: U and A by period set and key
        BigDecimal[][] completed = new BigDecimal[2][n];
        Map<List<Object>, Object[]> rows = new HashMap<>(16);
        Map<List<Object>, BigDecimal[][]> sums = new HashMap<>(16);
        Long currency = null;
        for (int set = 0; set < 2; set++) {
            for (DynamicObject e : entries.get(set)) {
                DynamicObject key = keyOfProduct.get(e.getLong("product"));
                Integer k = key == null ? null : keyIndex.get(key.getPkValue());
                if (k == null) {
                    continue;
                }
                if (currency == null && e.getLong("currency") != 0L) {
                    currency = e.getLong("currency");
                }
                if ("finalResult".equals(e.getString("type"))) {
                    completed[set][k] = add(completed[set][k], e.getBigDecimal("qty"));
                    continue;
                }
                if (e.getLong("element") == 0L) {
                    continue;
                }
                DynamicObject mat = showMaterial ? materials.get(e.getLong("submaterial")) : null;
                List<Object> rowKey = Arrays.asList(e.getLong("element"), showSubElement ? e.getLong("subelement") : null,
                        mat == null ? null : mat.getPkValue(), mat == null ? null : e.getString("submatversion"),
                        mat == null ? null : e.getString("submatauxpty"));
                DynamicObject sub = showSubElement ? e : null;
                rows.computeIfAbsent(rowKey, r -> new Object[]{e.getString("elemnumber"), e.getString("elemname"),
                        text(sub, "subelementnumber"), text(sub, "subelementname"), text(mat, "number"), text(mat, "name"),
                        text(mat, "modelnum"), text(mat, "unitname"), r.get(3), r.get(4),
                        mat == null ? null : mat.getLong("baseunit")});
                BigDecimal[][] sum = sums.computeIfAbsent(rowKey, r -> new BigDecimal[4][n]);
                sum[set][k] = add(sum[set][k], e.getBigDecimal("qty"));
                sum[2 + set][k] = add(sum[2 + set][k], e.getBigDecimal("amount"));
            }
        }
        List<Field> fields = new ArrayList<>(16);
        Arrays.stream(ROW_FIELDS).forEach(f -> fields.add(new Field(f, DataType.StringType)));
        fields.add(new Field("hidebaseunit", DataType.LongType));
        fields.add(new Field("subcurrency", DataType.LongType));
        for (String suffix : dynamicColumnMap.values()) {
            Arrays.stream(PREFIXES).forEach(p -> fields.add(new Field(p + suffix, DataType.BigDecimalType)));
        }
        List<List<Object>> rowKeys = new ArrayList<>(rows.keySet());
        Comparator<Object> text = Comparator.nullsFirst(Comparator.comparing(String::valueOf));
        rowKeys.sort(Comparator.comparing((List<Object> r) -> rows.get(r)[0], text)
                .thenComparing(r -> rows.get(r)[2], text).thenComparing(r -> rows.get(r)[4], text)
                .thenComparing(r -> rows.get(r)[8], text).thenComparing(r -> rows.get(r)[9], text));
        List<Object[]> data = new ArrayList<>(rowKeys.size());
        for (List<Object> rowKey : rowKeys) {
            Object[] row = Arrays.copyOf(rows.get(rowKey), fields.size());
            row[11] = currency;
            BigDecimal[][] sum = sums.get(rowKey);
            for (int k = 0; k < n; k++) {
                for (int p = 0; p < 4; p++) {
                    row[12 + 4 * k + p] = perUnit(sum[p][k], completed[p % 2][k]);
                }
            }
            data.add(row);
        }
        return Algo.create("macc.aca.ProUnitCostComRptAlgoxService").createDataSet(data.iterator(),
                new RowMeta(fields.toArray(new Field[0])));
    }

    private static List<DynamicObject> query(List<QFilter> filters) {
        return QueryServiceHelper.query("aca_calcresult", CALC_SELECT, filters.toArray(new QFilter[0]));
    }

    /**
     * Puts under each product the group of the standard its classification (bd_materialgroupdetail)
     * falls in at the level, below or at the chosen group; products outside the chosen group's
     * sub-tree or not classified in the standard get none.
     */
    private static void classify(Set<Long> productIds, DynamicObject standard, DynamicObject chosen, int level,
                                 Map<Long, DynamicObject> keyOfProduct) {
        if (standard == null) {
            return;
        }
        QFilter stdFilter = new QFilter("standard", "=", standard.getLong("id"));
        Map<Long, DynamicObject> groups = byId(QueryServiceHelper.query("bd_materialgroup", "id,number,name,parent",
                stdFilter.toArray()));
        QFilter detailFilter = new QFilter("material", "in", productIds).and(stdFilter);
        for (DynamicObject detail : QueryServiceHelper.query("bd_materialgroupdetail", "material,group",
                detailFilter.toArray())) {
            List<Long> path = new ArrayList<>(8);
            for (Long id = detail.getLong("group"); groups.containsKey(id); id = groups.get(id).getLong("parent")) {
                path.add(0, id);
            }
            int from = chosen == null ? 0 : path.indexOf(chosen.getLong("id"));
            if (from >= 0 && !path.isEmpty()) {
                keyOfProduct.putIfAbsent(detail.getLong("material"),
                        groups.get(path.get(Math.min(Math.max(level, from + 1), path.size()) - 1)));
            }
        }
    }

    private static Map<Long, DynamicObject> byId(List<DynamicObject> objects) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        objects.forEach(o -> map.put(o.getLong("id"), o));
        return map;
    }

    private static String text(DynamicObject object, String key) {
        return object == null ? null : object.getString(key);
    }

    private static BigDecimal add(BigDecimal sum, BigDecimal value) {
        return (sum == null ? BigDecimal.ZERO : sum).add(value == null ? BigDecimal.ZERO : value);
    }

    private static BigDecimal perUnit(BigDecimal value, BigDecimal completedQty) {
        if (completedQty == null || completedQty.signum() == 0) {
            return null;
        }
        return Objects.requireNonNullElse(value, BigDecimal.ZERO).divide(completedQty, 10, RoundingMode.HALF_UP);
    }
}
