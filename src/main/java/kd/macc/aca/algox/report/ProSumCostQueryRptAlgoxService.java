package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品成本汇总表（横向）: the calc result entries (aca_calcresult) under the filters, summed per period
 * and product (material, auxpty, matversion, with the material's name, base unit and model number),
 * or per period and material group when onlyMaterialType, with one amount column "range" + id for
 * each id in rangeKeys.
 * <p>reportcontent picks the entry amount: A currcomamount 本期完工 (also for no letter), B
 * pdstartamount 期初在产品, C startadjamt 期初在产品调整, D pdcurramount 本期投入, E pdsumamount 累计投入,
 * F yearpdsumamount 本年累计投入, G pdendamount 期末在产品, H endadjamt 期末在产品调整, I totalcomamount 累计完工.
 * <p>The id is the entry's element when elementlevel is "A", else its subelement. With viewsubitem the
 * sub-item's subdetail.selement (subdetail.ssubelement) takes its place where it is above 0, as
 * ProSumCostQueryPlugin builds its column ids, and the amount is then the sub-item's own "s" + field
 * (as the calc result report takes it). Entries whose id is not in rangeKeys add nothing.
 * <p>materialgroup: the group of the standard the material is classified under, or its ancestor at
 * depth level (1 = top) when level is above 0; chosen groups keep only the materials classified under
 * them or their sub-groups. Rows are ordered by period number, then material (group) number.
 */
public class ProSumCostQueryRptAlgoxService {

    private static final String[] AMOUNT_FIELDS = {"currcomamount", "pdstartamount", "startadjamt", "pdcurramount",
            "pdsumamount", "yearpdsumamount", "pdendamount", "endadjamt", "totalcomamount"};

    private static final String[] DIM_FIELDS = {"period", "materialgroup", "material", "productname", "unit", "modelnum",
            "auxpty", "matversion"};

    private static final DataType[] DIM_TYPES = {DataType.LongType, DataType.LongType, DataType.LongType,
            DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType};

    @SuppressWarnings("unchecked")
    public DataSet getDataSetResult(List<QFilter> filters, DynamicObject materialGrpStd,
                                    DynamicObjectCollection mulMaterialGroup, Map<String, Object> params) {
        boolean onlyMaterialType = Boolean.TRUE.equals(params.get("onlyMaterialType"));
        String idField = "A".equals(params.get("elementlevel")) ? "element" : "subelement";
        String content = (String) params.get("reportcontent");
        int contentIndex = content == null || content.length() != 1 ? 0 : content.charAt(0) - 'A';
        String amountField = AMOUNT_FIELDS[contentIndex > 0 && contentIndex < AMOUNT_FIELDS.length ? contentIndex : 0];
        List<Long> rangeKeys = new ArrayList<>((Set<Long>) params.get("rangeKeys"));
        rangeKeys.sort(null);

        List<QFilter> qFilters = new ArrayList<>(filters);
        if (!CadEmptyUtils.isEmpty(mulMaterialGroup)) {
            qFilters.add(new QFilter("entryentity.relacostobject.material", "in",
                    MaterialGroupHelper.getClassifiedMaterialId(mulMaterialGroup, true, materialGrpStd)));
        }
        String select = "period, entryentity.relacostobject.material AS material, entryentity.auxpty AS auxpty,"
                + " entryentity.matversion.name AS matversion, entryentity." + idField + " AS rangeid, entryentity."
                + amountField + " AS amount";
        boolean viewSubitem = Boolean.TRUE.equals(params.get("viewsubitem"));
        if (viewSubitem) {
            select += ", entryentity.subdetail.s" + idField + " AS sid, entryentity.subdetail.s" + amountField + " AS samount";
        }
        DataSet entries = QueryServiceHelper.queryDataSet(getClass().getName(), "aca_calcresult", select,
                qFilters.toArray(new QFilter[0]), null);
        if (viewSubitem) {
            entries = entries.select("period, material, auxpty, matversion, case when sid>0 then sid else rangeid end AS rangeid,"
                    + " case when sid>0 then samount else amount end AS amount");
        }

        Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
        for (Row row : entries) {
            int col = rangeKeys.indexOf(row.getLong("rangeid"));
            if (col < 0) {
                continue;
            }
            List<Object> key = Arrays.asList(row.getLong("period"), row.getLong("material"), row.getString("auxpty"),
                    row.getString("matversion"));
            BigDecimal[] amounts = sums.computeIfAbsent(key, k -> zeros(rangeKeys.size()));
            BigDecimal amount = row.getBigDecimal("amount");
            amounts[col] = amount == null ? amounts[col] : amounts[col].add(amount);
        }

        Set<Object> periodIds = new HashSet<>();
        Set<Object> materialIds = new HashSet<>();
        sums.keySet().forEach(k -> {
            periodIds.add(k.get(0));
            materialIds.add(k.get(1));
        });
        Map<Object, String> groupNumbers = new HashMap<>();
        Map<Object, Long> materialGroups = getMaterialGroups(materialGrpStd, materialIds, (Integer) params.get("level"),
                groupNumbers);
        Map<Object, DynamicObject> materials = byId(QueryServiceHelper.query("bd_material",
                "id, number, name, modelnum, baseunit", new QFilter("id", "in", materialIds).toArray()));
        Map<Object, DynamicObject> periods = byId(QueryServiceHelper.query("bd_period", "id, number",
                new QFilter("id", "in", periodIds).toArray()));

        Map<List<Object>, Object[]> rows = new LinkedHashMap<>();
        sums.forEach((key, amounts) -> {
            Long group = materialGroups.get(key.get(1));
            DynamicObject material = onlyMaterialType ? null : materials.get(key.get(1));
            Object[] row = onlyMaterialType ? new Object[]{key.get(0), group, null, null, null, null, null, null}
                    : new Object[]{key.get(0), group, key.get(1), material == null ? null : material.getString("name"),
                    material == null ? null : material.get("baseunit"), material == null ? null : material.getString("modelnum"),
                    key.get(2), key.get(3)};
            Object[] sum = rows.computeIfAbsent(Arrays.asList(Arrays.copyOf(row, DIM_FIELDS.length)), k -> {
                Object[] r = Arrays.copyOf(row, DIM_FIELDS.length + rangeKeys.size());
                System.arraycopy(zeros(rangeKeys.size()), 0, r, DIM_FIELDS.length, rangeKeys.size());
                return r;
            });
            for (int i = 0; i < amounts.length; i++) {
                sum[DIM_FIELDS.length + i] = ((BigDecimal) sum[DIM_FIELDS.length + i]).add(amounts[i]);
            }
        });
        List<Object[]> result = new ArrayList<>(rows.values());
        result.sort(Comparator.comparing((Object[] r) -> number(periods.get(r[0])))
                .thenComparing(r -> onlyMaterialType ? groupNumbers.getOrDefault(r[1], "") : number(materials.get(r[2])))
                .thenComparing(r -> String.valueOf(r[6])).thenComparing(r -> String.valueOf(r[7])));

        Field[] fields = new Field[DIM_FIELDS.length + rangeKeys.size()];
        for (int i = 0; i < DIM_FIELDS.length; i++) {
            fields[i] = new Field(DIM_FIELDS[i], DIM_TYPES[i]);
        }
        for (int i = 0; i < rangeKeys.size(); i++) {
            fields[DIM_FIELDS.length + i] = new Field("range" + rangeKeys.get(i), DataType.BigDecimalType);
        }
        return Algo.create(getClass().getName()).createDataSet(result.iterator(), new RowMeta(fields));
    }

    /**
     * Material id -> its group in the standard (bd_materialgroupdetail), rolled up to the ancestor at
     * depth level when level is above 0 (bd_materialgroup.parent); fills groupNumbers.
     */
    private Map<Object, Long> getMaterialGroups(DynamicObject standard, Set<Object> materialIds, Integer level,
                                                Map<Object, String> groupNumbers) {
        Map<Object, Long> result = new HashMap<>();
        if (standard == null) {
            return result;
        }
        Map<Long, Long> parents = new HashMap<>();
        QFilter standardFilter = new QFilter("standard", "=", standard.getLong("id"));
        for (DynamicObject group : QueryServiceHelper.query("bd_materialgroup", "id, number, parent", standardFilter.toArray())) {
            parents.put(group.getLong("id"), group.getLong("parent"));
            groupNumbers.put(group.getLong("id"), group.getString("number"));
        }
        QFilter detailFilter = new QFilter("standard", "=", standard.getLong("id")).and("material", "in", materialIds);
        for (DynamicObject detail : QueryServiceHelper.query("bd_materialgroupdetail", "material, group", detailFilter.toArray())) {
            // the group, then its parents up to the top
            List<Long> path = new ArrayList<>();
            for (Long group = detail.getLong("group"); !CadEmptyUtils.isEmpty(group) && !path.contains(group); group = parents.get(group)) {
                path.add(group);
            }
            int depth = level == null ? 0 : level;
            if (!path.isEmpty()) {
                result.putIfAbsent(detail.getLong("material"), depth > 0 && path.size() > depth ? path.get(path.size() - depth) : path.get(0));
            }
        }
        return result;
    }

    private static Map<Object, DynamicObject> byId(DynamicObjectCollection rows) {
        Map<Object, DynamicObject> result = new HashMap<>();
        rows.forEach(row -> result.put(row.getLong("id"), row));
        return result;
    }

    private static String number(DynamicObject row) {
        return row == null || row.getString("number") == null ? "" : row.getString("number");
    }

    private static BigDecimal[] zeros(int size) {
        BigDecimal[] amounts = new BigDecimal[size];
        Arrays.fill(amounts, BigDecimal.ZERO);
        return amounts;
    }
}
