/*
 * Builds the rows of a cost-calculation result report from aca_calcresult, adding subtotal and
 * total rows in Java. query reads result entries through the request filter and splits them into
 * final-result rows and detail rows. Final results that lack a main material take material,
 * version, property, unit and precision from cad_costobject. The parts are unioned and grouped,
 * then passed to count. count uses removeCommon to nest rows by period and cost center, formats
 * each row with getObjectRow, and inserts cost-center subtotals, period subtotals and one grand
 * total. The two display flags, set at the start of query, decide the column layout that every
 * later helper reads.
 */
package kd.macc.aca.report.feealloc;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 类描述：此类用于成本核算报表数据加工
 */
public class CostCalResultRptQuery extends AbstractReportListDataPlugin {

    /**
     * Names of filter items read in getQfilter; they are the keys looked up in the request's
     * FilterInfo, not field names of the result entity.
     */
    private static final String PERIOD = "fperiod";
    private static final String COSTOBJECT = "fcostobject";
    private static final String MATERIAL = "fmaterial";
    private static final String COSTCENTER = "fcostcenter";
    /**
     * Display flags copied from the request filter by query. getRowMeta, getObjectRow,
     * removeCommon and count read these fields rather than the request, so they give the layout of
     * the most recent query call.
     */
    private Boolean isShowSubelement = false;
    private Boolean isShowMaterialDetail = false;

    /**
     * Runs the whole report: filter, fetch, enrich, union, group, then count for the subtotal
     * rows. The last select reduces the columns to the ones that match the two display flags.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Mandatory organisation, accounting method, currency and period conditions, plus any
        // optional ones the user filled in.
        QFilter filter = getQfilter(reportQueryParam);
        ORM orm = ORM.create();
        // The same algorithm key is reused for the cost-object lookup below.
        String algoKey = this.getClass().getName() + ".query";
        String selectFields = getQueryFields();
        // 默认查询结果需要排序
        DataSet dataSet = orm.queryDataSet(algoKey, "aca_calcresult", selectFields,
                new QFilter[]{filter}).orderBy(new String[]{"period DESC", "costcenter ASC", "costobject ASC", "element ASC", "subelement ASC", "submaterial ASC"});
        // The flags must be set before count and getRowMeta run, because both read the fields and
        // not the request.
        isShowSubelement = isShowSubelement(reportQueryParam);
        isShowMaterialDetail = isShowMaterialDetail(reportQueryParam);
        // Works on a copy so the sorted dataSet can be filtered again below for the other row
        // groups. The set keeps final-result rows whose main material is null or 0.
        DataSet costDataSet = dataSet.copy().filter("type = 'finalResult'")
                .filter("material is null or material = 0");
        // 若存在未填写主要物料的最终结果，补充成本对象基础信息
        if (!costDataSet.isEmpty()) {
            // A second copy is drained to collect cost-object ids, which leaves costDataSet itself
            // unread for the join. Repeated ids go into the in-filter unchanged.
            DataSet costDataSetCopy = costDataSet.copy();
            ArrayList<Long> ids = new ArrayList<>();
            while (costDataSetCopy.hasNext()) {
                ids.add(costDataSetCopy.next().getLong("costobject"));
            }
            QFilter idQf = new QFilter("id", "in", ids);
            // Cost-object columns get an "object" suffix so they do not clash with the result
            // columns of the same meaning when the two sets are joined.
            DataSet costobjectDatSet = QueryServiceHelper.queryDataSet(algoKey, "cad_costobject",
                    "id,material materialobject,manuorg AS entrymanuorg,bomversion.name matversionobject,auxpty auxptyobject," +
                            "material.baseunit  unitobject,material.baseunit.precision AS precobject",
                    new QFilter[]{idQf}, null);

            // Projection after the join. The empty material, matversion, auxpty, unit and prec
            // columns of the result row are replaced by the cost object's values under the
            // original names, so this set unions with the others by name and type.
            String joinLeft = "id,periodid,period,costcenterid,costcenter,costcentername,costobject,producttype,productgroup,"
                    + "type,materialobject material,matversionobject matversion,auxptyobject auxpty,element,subelement,submaterial,"
                    + "submatversion,submatauxpty,unitobject unit,submatunit,precobject prec,subprec,pdstartqty,pdstartamount,startadjqty,"
                    + "startadjamt,pdcurrqty,pdcurramount,pdsumqty,pdsumamount,pdendqty,pdendamount,endadjqty,endadjamt,yearpdsumqty,yearpdsumamount,yeartotalcomqty,yeartotalcomuse,"
                    + "yeartotalcomunitcost,yeartotalcomamount,"
                    + "currcomqty,currcomuse,currcomunitcost,currcomamount,totalcomqty,totalcomuse,totalcomunitcost,totalcomamount";
            // A left join keeps result rows whose cost object is not found. Their material-related
            // columns then come back null from the right side.
            costDataSet = costDataSet.leftJoin(costobjectDatSet).on("costobject", "id")
                    .select(joinLeft.split(",")).finish();
        }
        // Every non-final row, normally the detail breakdown by element and material.
        DataSet detailDataSet = dataSet.copy().filter("type != 'finalResult'");
        // Drops detail rows whose twenty listed quantities and amounts are all zero. A row with
        // any non-zero value among them is kept.
        detailDataSet = detailDataSet.filter("!(pdendqty=0 and pdendamount=0 and startadjqty=0 and startadjamt=0 and endadjqty=0 and endadjamt=0 and pdsumqty=0 "
                + "and pdsumamount=0 and totalcomqty=0 and totalcomamount=0 and currcomqty=0 and currcomamount=0 and pdstartqty=0 and pdstartamount=0"
                + " and pdcurrqty=0 and pdcurramount=0 and yearpdsumqty=0 and yearpdsumamount=0 and yeartotalcomqty=0 and yeartotalcomamount=0)");
        // Only the sub-element-without-material layout needs pre-aggregation. With material detail
        // each sub-material row stays separate, and with no sub-elements removeCommon discards
        // detail rows anyway.
        if (isShowSubelement && !isShowMaterialDetail) {
            // 明细科目，不展开物料；按物料分组、汇总
            String fileNames = "submaterial,submatversion,submatauxpty,submatunit,subprec,"
                    + "pdstartqty,startadjqty,pdcurrqty,pdsumqty,pdendqty,endadjqty,currcomqty,currcomuse,totalcomqty,totalcomuse,currcomunitcost,"
                    + "totalcomunitcost,yearpdsumqty,yeartotalcomqty,yeartotalcomuse,yeartotalcomunitcost";
            // Sub-elements without material detail: rows collapse to one per material and
            // sub-element, with amounts summed. Sub-material and quantity columns are then
            // re-added as nulls and selected in costDataSet's field order, so the sets line
            // up column for column in the union.
            detailDataSet = detailDataSet
                    .groupBy(new String[]{"id", "type", "periodid", "period",
                            "costcenterid", "costcenter", "costcentername",
                            "costobject", "producttype", "productgroup", "material", "matversion", "unit",
                            "prec", "auxpty", "element", "subelement"})
                    .sum("pdstartamount").sum("startadjamt").sum("pdcurramount").sum("pdsumamount").sum("pdendamount")
                    .sum("endadjamt").sum("currcomamount").sum("totalcomamount").sum("yearpdsumamount").sum("yeartotalcomamount").finish()
                    .addNullField(fileNames.split(",")).select(costDataSet.getRowMeta().getFieldNames());

        }
        // Recombines three parts: detail rows, enriched final results without material, and final
        // results that already had a material. The same sort keys as the first query are applied
        // again.
        dataSet = detailDataSet.union(costDataSet, dataSet.filter("type = 'finalResult' and material is not null and material != 0")).orderBy(new String[]{"period DESC", "costcenter ASC", "costobject ASC", "element ASC",
                "subelement ASC", "submaterial ASC"});
        // Rows that match on every key column collapse into one, with all measures summed. For
        // example, two detail rows of one bill with the same element, sub-element and
        // sub-material, with pdendamount 30 and 20, become one row of 50.
        dataSet = dataSet.groupBy(new String[]{"id", "type", "periodid", "period", "costcenterid", "costcenter",
                "costcentername", "costobject", "producttype", "productgroup", "material", "matversion", "auxpty", "element",
                "subelement", "subprec", "submaterial", "submatversion", "submatauxpty",
                "unit", "prec", "submatunit"})
                .sum("pdstartqty").sum("pdstartamount")
                .sum("startadjqty").sum("startadjamt")
                .sum("pdcurrqty").sum("pdcurramount")
                .sum("pdsumqty").sum("pdsumamount")
                .sum("pdendqty").sum("pdendamount")
                .sum("endadjqty").sum("endadjamt")
                .sum("currcomqty").sum("currcomuse")
                .sum("totalcomqty").sum("totalcomuse")
                .sum("currcomunitcost").sum("currcomamount")
                .sum("totalcomunitcost").sum("totalcomamount")
                .sum("yearpdsumqty").sum("yeartotalcomqty").sum("yeartotalcomuse").sum("yeartotalcomunitcost")
                .sum("yearpdsumamount").sum("yeartotalcomamount").finish().orderBy(new String[]{"period DESC", "costcenter ASC", "costobject ASC", "element ASC",
                "subelement ASC", "submaterial ASC"});

        // count returns plain Object arrays laid out by getRowMeta. Data rows and subtotal rows
        // share that layout.
        List<Object[]> dataList = count(dataSet.iterator());
        // The in-memory set uses the flag-dependent row meta. The select then picks the display
        // columns, including the computed unitfield.
        DataSet result = Algo.create("macc.aca.CostCalResultRptQuery")
                .createDataSet(dataList.iterator(), getRowMeta()).select(getSelectFields(isShowSubelement, isShowMaterialDetail));
        return result;
    }

    /**
     * Produces report rows in display order. For each period and then each cost center, it emits
     * the center's rows and then the center's subtotal. After all centers of a period comes that
     * period's subtotal, and after all periods comes one grand total. Only finalResult rows feed
     * the sums, so detail rows are shown but never counted. Example: period P with center A (3
     * rows) and center B (2 rows) gives A1, A2, A3, A-subtotal, B1, B2, B-subtotal, P-subtotal,
     * and then the grand total.
     */
    protected List<Object[]> count(Iterator<Row> rows) {
        List<Object[]> dataList = new ArrayList<>();
        // Nested map from period id to cost center id to rows. Each list holds at least one row,
        // because removeCommon creates a list only when it adds a row.
        Map<Long, Map<Long, List<Row>>> map = removeCommon(rows);
        // Ends as the size of the last cost-center list processed. Since lists are never empty, it
        // is positive exactly when at least one row was grouped, and only then is the grand total
        // row added.
        int count = 0;
        // Grand-total accumulators over all periods, one amount and one quantity per measure pair.
        BigDecimal tolFirtPdStartAmount = BigDecimal.ZERO;
        BigDecimal tolFirtPdStartQty = BigDecimal.ZERO;
        BigDecimal tolFirtPdCurrAmount = BigDecimal.ZERO;
        BigDecimal tolFirtPdCurrQty = BigDecimal.ZERO;
        BigDecimal tolFirtPdSumAmount = BigDecimal.ZERO;
        BigDecimal tolFirtPdSumQty = BigDecimal.ZERO;
        BigDecimal tolFirtPdEndAmount = BigDecimal.ZERO;
        BigDecimal tolFirtPdEndQty = BigDecimal.ZERO;
        BigDecimal tolFirtCurrComAmount = BigDecimal.ZERO;
        BigDecimal tolFirtCurrComQty = BigDecimal.ZERO;
        BigDecimal tolFirtYearSumAmount = BigDecimal.ZERO;
        BigDecimal tolFirtYearSumQty = BigDecimal.ZERO;
        BigDecimal tolFirtYearTotalAmount = BigDecimal.ZERO;
        BigDecimal tolFirtYearTotalQty = BigDecimal.ZERO;
        BigDecimal tolFirtTotalComAmount = BigDecimal.ZERO;
        BigDecimal tolFirtTotalComQty = BigDecimal.ZERO;
        BigDecimal tolFirtStartAdjAmt = BigDecimal.ZERO;
        BigDecimal tolFirtStartAdjQty = BigDecimal.ZERO;
        BigDecimal tolFirtEndAdjAmt = BigDecimal.ZERO;
        BigDecimal tolFirtEndAdjQty = BigDecimal.ZERO;
        // Period order is the insertion order of the LinkedHashMap built by removeCommon.
        for (Map.Entry<Long, Map<Long, List<Row>>> periodEntry : map.entrySet()) {
            // Row position within the period across all its cost centers. getObjectRow uses zero
            // here to decide where to print the period name when merging is on.
            int index = 0;
            Map<Long, List<Row>> costCenterMap = periodEntry.getValue();
            // Subtotal rows start all-null and get only the label and the summed measures. Every
            // other column stays empty.
            Object[] firstCountRowData = new Object[getRowMeta().getFields().length];
            // The label comes from the first row of the first cost center. That row exists because
            // every nested list holds at least one row.
            String periodMsg = costCenterMap.values().iterator().next().get(0).getString("period");
            // 第一层汇总，按期间
            // "%s小计"
            firstCountRowData[getListFieldIndex("period")] = String.format(ResManager.loadKDString("%s小计", "CostCalResultRptQuery_2", "macc-aca-report", new Object[0]),
                    periodMsg == null ? "" : periodMsg);
            // Period-level accumulators, fed from the cost-center subtotals below and reset for
            // each period.
            BigDecimal sumFirtPdStartAmount = BigDecimal.ZERO;
            BigDecimal sumFirtPdStartQty = BigDecimal.ZERO;
            BigDecimal sumFirtPdCurrAmount = BigDecimal.ZERO;
            BigDecimal sumFirtPdCurrQty = BigDecimal.ZERO;
            BigDecimal sumFirtPdSumAmount = BigDecimal.ZERO;
            BigDecimal sumFirtPdSumQty = BigDecimal.ZERO;
            BigDecimal sumFirtPdEndAmount = BigDecimal.ZERO;
            BigDecimal sumFirtPdEndQty = BigDecimal.ZERO;
            BigDecimal sumFirtCurrComAmount = BigDecimal.ZERO;
            BigDecimal sumFirtCurrComQty = BigDecimal.ZERO;
            BigDecimal sumFirtYearSumAmount = BigDecimal.ZERO;
            BigDecimal sumFirtYearSumQty = BigDecimal.ZERO;

            BigDecimal sumFirtYearTotalAmount = BigDecimal.ZERO;
            BigDecimal sumFirtYearTotalQty = BigDecimal.ZERO;

            BigDecimal sumFirtTotalComAmount = BigDecimal.ZERO;
            BigDecimal sumFirtTotalComQty = BigDecimal.ZERO;
            BigDecimal sumFirtStartAdjAmt = BigDecimal.ZERO;
            BigDecimal sumFirtStartAdjQty = BigDecimal.ZERO;
            BigDecimal sumFirtEndAdjAmt = BigDecimal.ZERO;
            BigDecimal sumFirtEndAdjQty = BigDecimal.ZERO;
            // Cost centers come in ascending id order, because removeCommon keys them in a
            // TreeMap.
            for (Map.Entry<Long, List<Row>> entry : costCenterMap.entrySet()) {
                List<Row> items = entry.getValue();
                count = items.size();
                // 第二层汇总，按成本中心
                Object[] secdCountRowData = new Object[getRowMeta().getFields().length];
                // A null cost center number gives a label made only of the suffix text.
                String costcenterMsg = items.get(0).getString("costcenter");
                secdCountRowData[getListFieldIndex("costcenter")] = String.format(ResManager.loadKDString("%s小计", "CostCalResultRptQuery_2", "macc-aca-report", new Object[0]),
                        costcenterMsg == null ? "" : costcenterMsg);
                // Cost-center accumulators, reset for each center.
                BigDecimal sumSecdPdStartAmount = BigDecimal.ZERO;
                BigDecimal sumSecdPdStartQty = BigDecimal.ZERO;
                BigDecimal sumSecdPdCurrAmount = BigDecimal.ZERO;
                BigDecimal sumSecdPdCurrQty = BigDecimal.ZERO;
                BigDecimal sumSecdPdSumAmount = BigDecimal.ZERO;
                BigDecimal sumSecdPdSumQty = BigDecimal.ZERO;
                BigDecimal sumSecdPdEndAmount = BigDecimal.ZERO;
                BigDecimal sumSecdPdEndQty = BigDecimal.ZERO;
                BigDecimal sumSecdCurrComAmount = BigDecimal.ZERO;
                BigDecimal sumSecdCurrComQty = BigDecimal.ZERO;
                BigDecimal sumSecdTotalComAmount = BigDecimal.ZERO;
                BigDecimal sumSecdTotalComQty = BigDecimal.ZERO;

                BigDecimal sumSecdYearSumAmount = BigDecimal.ZERO;
                BigDecimal sumSecdYearSumQty = BigDecimal.ZERO;

                BigDecimal sumSecdYearTotalAmount = BigDecimal.ZERO;
                BigDecimal sumSecdYearTotalQty = BigDecimal.ZERO;

                BigDecimal sumSecdStartAdjAmt = BigDecimal.ZERO;
                BigDecimal sumSecdStartAdjQty = BigDecimal.ZERO;
                BigDecimal sumSecdEndAdjAmt = BigDecimal.ZERO;
                BigDecimal sumSecdEndAdjQty = BigDecimal.ZERO;

                for (int i = 0; i < items.size(); i++) {
                    Row row = items.get(i);
                    // Only finalResult rows add to the sums. Other rows of the center are written
                    // out below but contribute nothing to any subtotal or total.
                    if ("finalResult".equals(row.getString("type"))) {
                        // removeNull maps a missing value to zero so that the add calls below
                        // never receive null.
                        BigDecimal pdstartamount = removeNull(row.getBigDecimal("pdstartamount"));
                        BigDecimal pdstartqty = removeNull(row.getBigDecimal("pdstartqty"));
                        BigDecimal pdcurramount = removeNull(row.getBigDecimal("pdcurramount"));
                        BigDecimal pdcurrqty = removeNull(row.getBigDecimal("pdcurrqty"));
                        BigDecimal pdsumamount = removeNull(row.getBigDecimal("pdsumamount"));
                        BigDecimal pdsumqty = removeNull(row.getBigDecimal("pdsumqty"));
                        BigDecimal pdendamount = removeNull(row.getBigDecimal("pdendamount"));
                        BigDecimal pdendqty = removeNull(row.getBigDecimal("pdendqty"));

                        BigDecimal yearpdsumamount = removeNull(row.getBigDecimal("yearpdsumamount"));
                        BigDecimal yearpdsumqty = removeNull(row.getBigDecimal("yearpdsumqty"));

                        BigDecimal yeartotalcomamount = removeNull(row.getBigDecimal("yeartotalcomamount"));
                        BigDecimal yeartotalcomqty = removeNull(row.getBigDecimal("yeartotalcomqty"));

                        BigDecimal currcomamount = removeNull(row.getBigDecimal("currcomamount"));
                        BigDecimal currcomqty = removeNull(row.getBigDecimal("currcomqty"));
                        BigDecimal totalcomamount = removeNull(row.getBigDecimal("totalcomamount"));
                        BigDecimal totalcomqty = removeNull(row.getBigDecimal("totalcomqty"));
                        BigDecimal startadjamt = removeNull(row.getBigDecimal("startadjamt"));
                        BigDecimal startadjqty = removeNull(row.getBigDecimal("startadjqty"));
                        BigDecimal endadjamt = removeNull(row.getBigDecimal("endadjamt"));
                        BigDecimal endadjqty = removeNull(row.getBigDecimal("endadjqty"));
                        nullDo(new BigDecimal[]{pdstartamount, pdcurramount, pdsumamount, pdendamount, yearpdsumamount, currcomamount, totalcomamount, startadjamt, endadjamt});
                        // Running sum per measure. For example, two final rows with pdendamount
                        // 100 and 40 give a cost-center subtotal of 140.
                        sumSecdPdStartAmount = sumSecdPdStartAmount.add(pdstartamount);
                        sumSecdPdStartQty = sumSecdPdStartQty.add(pdstartqty);
                        sumSecdPdCurrAmount = sumSecdPdCurrAmount.add(pdcurramount);
                        sumSecdPdCurrQty = sumSecdPdCurrQty.add(pdcurrqty);
                        sumSecdPdSumAmount = sumSecdPdSumAmount.add(pdsumamount);
                        sumSecdPdSumQty = sumSecdPdSumQty.add(pdsumqty);
                        sumSecdPdEndAmount = sumSecdPdEndAmount.add(pdendamount);
                        sumSecdPdEndQty = sumSecdPdEndQty.add(pdendqty);
                        sumSecdCurrComAmount = sumSecdCurrComAmount.add(currcomamount);
                        sumSecdCurrComQty = sumSecdCurrComQty.add(currcomqty);

                        sumSecdYearSumAmount = sumSecdYearSumAmount.add(yearpdsumamount);
                        sumSecdYearSumQty = sumSecdYearSumQty.add(yearpdsumqty);

                        sumSecdYearTotalAmount = sumSecdYearTotalAmount.add(yeartotalcomamount);
                        sumSecdYearTotalQty = sumSecdYearTotalQty.add(yeartotalcomqty);

                        sumSecdTotalComAmount = sumSecdTotalComAmount.add(totalcomamount);
                        sumSecdTotalComQty = sumSecdTotalComQty.add(totalcomqty);
                        sumSecdStartAdjAmt = sumSecdStartAdjAmt.add(startadjamt);
                        sumSecdStartAdjQty = sumSecdStartAdjQty.add(startadjqty);
                        sumSecdEndAdjAmt = sumSecdEndAdjAmt.add(endadjamt);
                        sumSecdEndAdjQty = sumSecdEndAdjQty.add(endadjqty);
                    }
                }
                // Places each sum in its column position for the current layout. These measure
                // columns are present under every flag combination.
                secdCountRowData[getListFieldIndex("pdstartamount")] = sumSecdPdStartAmount;
                secdCountRowData[getListFieldIndex("pdstartqty")] = sumSecdPdStartQty;
                secdCountRowData[getListFieldIndex("pdcurramount")] = sumSecdPdCurrAmount;
                secdCountRowData[getListFieldIndex("pdcurrqty")] = sumSecdPdCurrQty;
                secdCountRowData[getListFieldIndex("pdsumamount")] = sumSecdPdSumAmount;
                secdCountRowData[getListFieldIndex("pdsumqty")] = sumSecdPdSumQty;
                secdCountRowData[getListFieldIndex("pdendamount")] = sumSecdPdEndAmount;
                secdCountRowData[getListFieldIndex("pdendqty")] = sumSecdPdEndQty;
                secdCountRowData[getListFieldIndex("currcomamount")] = sumSecdCurrComAmount;
                secdCountRowData[getListFieldIndex("currcomqty")] = sumSecdCurrComQty;

                secdCountRowData[getListFieldIndex("yearpdsumamount")] = sumSecdYearSumAmount;
                secdCountRowData[getListFieldIndex("yearpdsumqty")] = sumSecdYearSumQty;

                secdCountRowData[getListFieldIndex("yeartotalcomamount")] = sumSecdYearTotalAmount;
                secdCountRowData[getListFieldIndex("yeartotalcomqty")] = sumSecdYearTotalQty;

                secdCountRowData[getListFieldIndex("totalcomamount")] = sumSecdTotalComAmount;
                secdCountRowData[getListFieldIndex("totalcomqty")] = sumSecdTotalComQty;
                secdCountRowData[getListFieldIndex("startadjamt")] = sumSecdStartAdjAmt;
                secdCountRowData[getListFieldIndex("startadjqty")] = sumSecdStartAdjQty;
                secdCountRowData[getListFieldIndex("endadjamt")] = sumSecdEndAdjAmt;
                secdCountRowData[getListFieldIndex("endadjqty")] = sumSecdEndAdjQty;

                // The cost-center sums roll up into the period sums.
                sumFirtPdStartAmount = sumFirtPdStartAmount.add(sumSecdPdStartAmount);
                sumFirtPdStartQty = sumFirtPdStartQty.add(sumSecdPdStartQty);
                sumFirtPdCurrAmount = sumFirtPdCurrAmount.add(sumSecdPdCurrAmount);
                sumFirtPdCurrQty = sumFirtPdCurrQty.add(sumSecdPdCurrQty);
                sumFirtPdSumAmount = sumFirtPdSumAmount.add(sumSecdPdSumAmount);
                sumFirtPdSumQty = sumFirtPdSumQty.add(sumSecdPdSumQty);
                sumFirtPdEndAmount = sumFirtPdEndAmount.add(sumSecdPdEndAmount);
                sumFirtPdEndQty = sumFirtPdEndQty.add(sumSecdPdEndQty);
                sumFirtCurrComAmount = sumFirtCurrComAmount.add(sumSecdCurrComAmount);
                sumFirtCurrComQty = sumFirtCurrComQty.add(sumSecdCurrComQty);

                sumFirtTotalComAmount = sumFirtTotalComAmount.add(sumSecdTotalComAmount);
                sumFirtTotalComQty = sumFirtTotalComQty.add(sumSecdTotalComQty);

                sumFirtYearSumAmount = sumFirtYearSumAmount.add(sumSecdYearSumAmount);
                sumFirtYearSumQty = sumFirtYearSumQty.add(sumSecdYearSumQty);

                sumFirtYearTotalAmount = sumFirtYearTotalAmount.add(sumSecdYearTotalAmount);
                sumFirtYearTotalQty = sumFirtYearTotalQty.add(sumSecdYearTotalQty);

                sumFirtStartAdjAmt = sumFirtStartAdjAmt.add(sumSecdStartAdjAmt);
                sumFirtStartAdjQty = sumFirtStartAdjQty.add(sumSecdStartAdjQty);
                sumFirtEndAdjAmt = sumFirtEndAdjAmt.add(sumSecdEndAdjAmt);
                sumFirtEndAdjQty = sumFirtEndAdjQty.add(sumSecdEndAdjQty);

                // Data rows go out in list order before their subtotal. index keeps counting
                // across centers, while i restarts at zero for each center.
                for (int i = 0; i < items.size(); i++) {
                    dataList.add(getObjectRow(items.get(i), index, i));
                    index++;
                }
                // The cost-center subtotal follows its own rows.
                dataList.add(secdCountRowData);
            }
            // Fills the period subtotal after all of its cost centers have been summed.
            firstCountRowData[getListFieldIndex("pdstartamount")] = sumFirtPdStartAmount;
            firstCountRowData[getListFieldIndex("pdstartqty")] = sumFirtPdStartQty;
            firstCountRowData[getListFieldIndex("pdcurramount")] = sumFirtPdCurrAmount;
            firstCountRowData[getListFieldIndex("pdcurrqty")] = sumFirtPdCurrQty;
            firstCountRowData[getListFieldIndex("pdsumamount")] = sumFirtPdSumAmount;
            firstCountRowData[getListFieldIndex("pdsumqty")] = sumFirtPdSumQty;
            firstCountRowData[getListFieldIndex("pdendamount")] = sumFirtPdEndAmount;
            firstCountRowData[getListFieldIndex("pdendqty")] = sumFirtPdEndQty;
            firstCountRowData[getListFieldIndex("currcomamount")] = sumFirtCurrComAmount;
            firstCountRowData[getListFieldIndex("currcomqty")] = sumFirtCurrComQty;

            firstCountRowData[getListFieldIndex("yearpdsumamount")] = sumFirtYearSumAmount;
            firstCountRowData[getListFieldIndex("yearpdsumqty")] = sumFirtYearSumQty;

            firstCountRowData[getListFieldIndex("yeartotalcomamount")] = sumFirtYearTotalAmount;
            firstCountRowData[getListFieldIndex("yeartotalcomqty")] = sumFirtYearTotalQty;

            firstCountRowData[getListFieldIndex("totalcomamount")] = sumFirtTotalComAmount;
            firstCountRowData[getListFieldIndex("totalcomqty")] = sumFirtTotalComQty;
            firstCountRowData[getListFieldIndex("startadjamt")] = sumFirtStartAdjAmt;
            firstCountRowData[getListFieldIndex("startadjqty")] = sumFirtStartAdjQty;
            firstCountRowData[getListFieldIndex("endadjamt")] = sumFirtEndAdjAmt;
            firstCountRowData[getListFieldIndex("endadjqty")] = sumFirtEndAdjQty;
            // The period sums roll into the grand total.
            tolFirtPdStartAmount = tolFirtPdStartAmount.add(sumFirtPdStartAmount);
            tolFirtPdStartQty = tolFirtPdStartQty.add(sumFirtPdStartQty);
            tolFirtPdCurrAmount = tolFirtPdCurrAmount.add(sumFirtPdCurrAmount);
            tolFirtPdCurrQty = tolFirtPdCurrQty.add(sumFirtPdCurrQty);
            tolFirtPdSumAmount = tolFirtPdSumAmount.add(sumFirtPdSumAmount);
            tolFirtPdSumQty = tolFirtPdSumQty.add(sumFirtPdSumQty);
            tolFirtPdEndAmount = tolFirtPdEndAmount.add(sumFirtPdEndAmount);
            tolFirtPdEndQty = tolFirtPdEndQty.add(sumFirtPdEndQty);
            tolFirtCurrComAmount = tolFirtCurrComAmount.add(sumFirtCurrComAmount);
            tolFirtCurrComQty = tolFirtCurrComQty.add(sumFirtCurrComQty);

            tolFirtYearSumAmount = tolFirtYearSumAmount.add(sumFirtYearSumAmount);
            tolFirtYearSumQty = tolFirtYearSumQty.add(sumFirtYearSumQty);

            tolFirtYearTotalAmount = tolFirtYearTotalAmount.add(sumFirtYearTotalAmount);
            tolFirtYearTotalQty = tolFirtYearTotalQty.add(sumFirtYearTotalQty);

            tolFirtTotalComAmount = tolFirtTotalComAmount.add(sumFirtTotalComAmount);
            tolFirtTotalComQty = tolFirtTotalComQty.add(sumFirtTotalComQty);
            tolFirtStartAdjAmt = tolFirtStartAdjAmt.add(sumFirtStartAdjAmt);
            tolFirtStartAdjQty = tolFirtStartAdjQty.add(sumFirtStartAdjQty);
            tolFirtEndAdjAmt = tolFirtEndAdjAmt.add(sumFirtEndAdjAmt);
            tolFirtEndAdjQty = tolFirtEndAdjQty.add(sumFirtEndAdjQty);
            // The period subtotal comes after the last cost-center subtotal of that period.
            dataList.add(firstCountRowData);
        }

        if (count > 0) {
            Object[] totalCountRowData = new Object[getRowMeta().getFields().length];
            // The grand total row is labelled in the period column and carries the sums of all
            // periods.
            totalCountRowData[getListFieldIndex("period")] = ResManager.loadKDString("合计", "CostCalResultRptQuery_1", "macc-aca-report", new Object[0]);
            totalCountRowData[getListFieldIndex("pdstartamount")] = tolFirtPdStartAmount;
            totalCountRowData[getListFieldIndex("pdstartqty")] = tolFirtPdStartQty;
            totalCountRowData[getListFieldIndex("pdcurramount")] = tolFirtPdCurrAmount;
            totalCountRowData[getListFieldIndex("pdcurrqty")] = tolFirtPdCurrQty;
            totalCountRowData[getListFieldIndex("pdsumamount")] = tolFirtPdSumAmount;
            totalCountRowData[getListFieldIndex("pdsumqty")] = tolFirtPdSumQty;
            totalCountRowData[getListFieldIndex("pdendamount")] = tolFirtPdEndAmount;
            totalCountRowData[getListFieldIndex("pdendqty")] = tolFirtPdEndQty;
            totalCountRowData[getListFieldIndex("currcomamount")] = tolFirtCurrComAmount;
            totalCountRowData[getListFieldIndex("currcomqty")] = tolFirtCurrComQty;

            totalCountRowData[getListFieldIndex("yearpdsumamount")] = tolFirtYearSumAmount;
            totalCountRowData[getListFieldIndex("yearpdsumqty")] = tolFirtYearSumQty;

            totalCountRowData[getListFieldIndex("yeartotalcomamount")] = tolFirtYearTotalAmount;
            totalCountRowData[getListFieldIndex("yeartotalcomqty")] = tolFirtYearTotalQty;

            totalCountRowData[getListFieldIndex("totalcomamount")] = tolFirtTotalComAmount;
            totalCountRowData[getListFieldIndex("totalcomqty")] = tolFirtTotalComQty;
            totalCountRowData[getListFieldIndex("startadjamt")] = tolFirtStartAdjAmt;
            totalCountRowData[getListFieldIndex("startadjqty")] = tolFirtStartAdjQty;
            totalCountRowData[getListFieldIndex("endadjamt")] = tolFirtEndAdjAmt;
            totalCountRowData[getListFieldIndex("endadjqty")] = tolFirtEndAdjQty;
            // Appended last, so it closes the report.
            dataList.add(totalCountRowData);
        }
        return dataList;
    }


    /**
     * Defines the column layout for one flag combination. The order matters, because
     * getListFieldIndex finds positions by scanning this list, and getSelectFields may only name
     * columns present here for the same flags.
     */
    protected List<Field> getRowMetaField(Boolean isshowsubelement, Boolean isshowmaterialdetail) {
        List<Field> field = new ArrayList<>(42);
        field.add(new Field("period", DataType.StringType));
        field.add(new Field("costcenter", DataType.StringType));
        field.add(new Field("costcentername", DataType.StringType));
        field.add(new Field("costobject", DataType.LongType));
        field.add(new Field("producttype", DataType.StringType));
        field.add(new Field("productgroup", DataType.LongType));
        field.add(new Field("costobjectname", DataType.StringType));
        field.add(new Field("material", DataType.LongType));
        field.add(new Field("materialname", DataType.StringType));
        field.add(new Field("modelnum", DataType.StringType));
        field.add(new Field("unit", DataType.StringType));
        field.add(new Field("matversion", DataType.StringType));
        field.add(new Field("auxpty", DataType.LongType));
        field.add(new Field("sourcebillnum", DataType.StringType));
        field.add(new Field("sourcebillrow", DataType.StringType));
        // Element and sub-element columns exist only when sub-elements are shown.
        if (isshowsubelement) {
            field.add(new Field("element", DataType.LongType));
            field.add(new Field("elementname", DataType.StringType));
            field.add(new Field("subelement", DataType.LongType));
            field.add(new Field("subelementname", DataType.StringType));
        }
        // Sub-material columns exist only with material detail. getObjectRow writes them under the
        // same flag.
        if (isshowmaterialdetail) {
            field.add(new Field("submaterial", DataType.LongType));
            field.add(new Field("submaterialname", DataType.StringType));
            field.add(new Field("submaterialtype", DataType.StringType));
            field.add(new Field("submatunit", DataType.StringType));
            field.add(new Field("submatversion", DataType.StringType));
            field.add(new Field("submatauxpty", DataType.StringType));
        }
        // Measure columns present in every layout. count writes only among these and the period
        // and cost center labels.
        field.add(new Field("pdstartqty", DataType.BigDecimalType));
        field.add(new Field("pdstartamount", DataType.BigDecimalType));
        field.add(new Field("startadjqty", DataType.BigDecimalType));
        field.add(new Field("startadjamt", DataType.BigDecimalType));
        field.add(new Field("pdcurrqty", DataType.BigDecimalType));
        field.add(new Field("pdcurramount", DataType.BigDecimalType));
        field.add(new Field("pdsumqty", DataType.BigDecimalType));
        field.add(new Field("pdsumamount", DataType.BigDecimalType));
        field.add(new Field("pdendqty", DataType.BigDecimalType));
        field.add(new Field("pdendamount", DataType.BigDecimalType));

        field.add(new Field("yearpdsumqty", DataType.BigDecimalType));
        field.add(new Field("yearpdsumamount", DataType.BigDecimalType));
        field.add(new Field("yeartotalcomqty", DataType.BigDecimalType));
        field.add(new Field("yeartotalcomuse", DataType.BigDecimalType));
        field.add(new Field("yeartotalcomunitcost", DataType.BigDecimalType));
        field.add(new Field("yeartotalcomamount", DataType.BigDecimalType));

        field.add(new Field("endadjqty", DataType.BigDecimalType));
        field.add(new Field("endadjamt", DataType.BigDecimalType));
        field.add(new Field("currcomqty", DataType.BigDecimalType));
        // currcomuse and totalcomuse exist only with material detail. setQty writes them only when
        // it receives that flag.
        if (isshowmaterialdetail) {
            field.add(new Field("currcomuse", DataType.BigDecimalType));
        }
        field.add(new Field("currcomunitcost", DataType.BigDecimalType));
        field.add(new Field("currcomamount", DataType.BigDecimalType));
        field.add(new Field("totalcomqty", DataType.BigDecimalType));
        if (isshowmaterialdetail) {
            field.add(new Field("totalcomuse", DataType.BigDecimalType));
        }
        field.add(new Field("totalcomunitcost", DataType.BigDecimalType));
        field.add(new Field("totalcomamount", DataType.BigDecimalType));
        return field;
    }

    /**
     * Turns one grouped row into an array in getRowMeta order. first is the row's position within
     * its period, and second its position within its cost center. With the mergesame filter on,
     * the period shows only on the period's first row, the cost center only on the center's first
     * row, and cost-object columns and main-unit quantities only on finalResult rows, so repeated
     * values print once.
     */
    protected Object[] getObjectRow(Row row, int first, int second) {
        Field[] fields = getRowMeta().getFields();
        // Read from the report's stored query parameters, not the ReportQueryParam passed to
        // query.
        boolean mergeSame = this.getQueryParam().getFilter().getBoolean("mergesame");
        Object[] rowData = new Object[fields.length];
        if (!mergeSame || first == 0) {
            rowData[getListFieldIndex("period")] = row.get("period");
        }
        if (!mergeSame || second == 0) {
            rowData[getListFieldIndex("costcenter")] = row.get("costcenter");
            rowData[getListFieldIndex("costcentername")] = row.get("costcentername");
        }
        if (!mergeSame || ("finalResult".equals(row.getString("type")))) {
            rowData[getListFieldIndex("costobject")] = row.get("costobject");
            rowData[getListFieldIndex("producttype")] = row.get("producttype");
            rowData[getListFieldIndex("productgroup")] = row.get("productgroup");
            rowData[getListFieldIndex("material")] = row.get("material");
            rowData[getListFieldIndex("unit")] = row.get("unit");
            rowData[getListFieldIndex("matversion")] = row.get("matversion");
            rowData[getListFieldIndex("auxpty")] = row.get("auxpty");
            // Quantities rounded to the main material unit's precision.
            setQty(row, rowData, row.getString("prec"), isShowMaterialDetail);
        }
        // Detail quantities use the sub-material unit's precision. With merging off, this
        // overwrites the values just written with the main precision.
        if ("detail".equals(row.getString("type"))) {
            setQty(row, rowData, row.getString("subprec"), isShowMaterialDetail);
        }

        // Flag-guarded columns, written only when getRowMeta includes them, so getListFieldIndex
        // never returns -1 here.
        if (isShowSubelement) {
            rowData[getListFieldIndex("element")] = row.get("element");
            rowData[getListFieldIndex("subelement")] = row.get("subelement");
        }
        if (isShowMaterialDetail) {
            rowData[getListFieldIndex("submaterial")] = row.get("submaterial");
            rowData[getListFieldIndex("submatversion")] = row.get("submatversion");
            rowData[getListFieldIndex("submatauxpty")] = row.get("submatauxpty");
            rowData[getListFieldIndex("submatunit")] = row.get("submatunit");
        }
        // Amounts and unit costs are copied as they are, with no rounding and no zero-to-null
        // conversion, unlike the quantities.
        rowData[getListFieldIndex("currcomunitcost")] = row.get("currcomunitcost");
        rowData[getListFieldIndex("totalcomunitcost")] = row.get("totalcomunitcost");
        rowData[getListFieldIndex("pdstartamount")] = row.get("pdstartamount");
        rowData[getListFieldIndex("pdcurramount")] = row.get("pdcurramount");
        rowData[getListFieldIndex("pdsumamount")] = row.get("pdsumamount");
        rowData[getListFieldIndex("pdendamount")] = row.get("pdendamount");
        rowData[getListFieldIndex("currcomamount")] = row.get("currcomamount");
        rowData[getListFieldIndex("totalcomamount")] = row.get("totalcomamount");
        rowData[getListFieldIndex("startadjamt")] = row.get("startadjamt");
        rowData[getListFieldIndex("endadjamt")] = row.get("endadjamt");

        // Year quantities become null when CadEmptyUtils.isEmpty reports them empty. Year amounts
        // become zero instead.
        rowData[getListFieldIndex("yearpdsumqty")] = CadEmptyUtils.isEmpty(row.getBigDecimal("yearpdsumqty")) ? null : row.getBigDecimal("yearpdsumqty");
        rowData[getListFieldIndex("yearpdsumamount")] = CadEmptyUtils.isEmpty(row.getBigDecimal("yearpdsumamount")) ? BigDecimal.ZERO : row.getBigDecimal("yearpdsumamount");

        rowData[getListFieldIndex("yeartotalcomqty")] = CadEmptyUtils.isEmpty(row.getBigDecimal("yeartotalcomqty")) ? null : row.getBigDecimal("yeartotalcomqty");
        rowData[getListFieldIndex("yeartotalcomuse")] = CadEmptyUtils.isEmpty(row.getBigDecimal("yeartotalcomuse")) ? null : row.getBigDecimal("yeartotalcomuse");
        rowData[getListFieldIndex("yeartotalcomunitcost")] = row.get("yeartotalcomunitcost");
        rowData[getListFieldIndex("yeartotalcomamount")] = CadEmptyUtils.isEmpty(row.getBigDecimal("yeartotalcomamount")) ? BigDecimal.ZERO : row.getBigDecimal("yeartotalcomamount");
        return rowData;
    }

    /**
     * Writes the quantity columns for one row. With a precision, each value is rounded to that
     * many decimals using rounding mode 4 (ROUND_HALF_UP). Results that equal zero are stored as
     * null, so they show blank.
     */
    private void setQty(Row row, Object[] rowData, String precision, boolean isshowmaterial) {
        // 精度不为空，则按精度处理数量，否则保持原值
        if (precision != null) {
            // The precision arrives as a string from the unit's precision field, for example "2".
            int prec = Integer.parseInt(precision);
            // Dividing by 1 at scale prec rounds the value. With prec 2, 3.14159 becomes 3.14 and
            // 2.005 becomes 2.01, while 0.004 becomes 0.00, which compares equal to zero and is
            // stored as null.
            rowData[getListFieldIndex("pdstartqty")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("pdstartqty")).divide(BigDecimal.valueOf(1L), prec, 4));
            rowData[getListFieldIndex("startadjqty")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("startadjqty")).divide(BigDecimal.valueOf(1L), prec, 4));
            rowData[getListFieldIndex("pdcurrqty")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("pdcurrqty")).divide(BigDecimal.valueOf(1L), prec, 4));
            rowData[getListFieldIndex("pdsumqty")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("pdsumqty")).divide(BigDecimal.valueOf(1L), prec, 4));
            rowData[getListFieldIndex("pdendqty")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("pdendqty")).divide(BigDecimal.valueOf(1L), prec, 4));
            rowData[getListFieldIndex("endadjqty")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("endadjqty")).divide(BigDecimal.valueOf(1L), prec, 4));
            rowData[getListFieldIndex("currcomqty")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("currcomqty")).divide(BigDecimal.valueOf(1L), prec, 4));
            rowData[getListFieldIndex("totalcomqty")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("totalcomqty")).divide(BigDecimal.valueOf(1L), prec, 4));
            // Use quantities have columns only in the material-detail layout.
            if (isshowmaterial) {
                rowData[getListFieldIndex("currcomuse")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("currcomuse")).divide(BigDecimal.valueOf(1L), prec, 4));
                rowData[getListFieldIndex("totalcomuse")] = getNotdealNumberToNull(removeNull(row.getBigDecimal("totalcomuse")).divide(BigDecimal.valueOf(1L), prec, 4));
            }
        } else {
            // Without a precision the raw values are kept, and only zero or null turns into null.
            rowData[getListFieldIndex("pdstartqty")] = getNotdealNumberToNull(row, "pdstartqty");
            rowData[getListFieldIndex("startadjqty")] = getNotdealNumberToNull(row, "startadjqty");
            rowData[getListFieldIndex("pdcurrqty")] = getNotdealNumberToNull(row, "pdcurrqty");
            rowData[getListFieldIndex("pdsumqty")] = getNotdealNumberToNull(row, "pdsumqty");
            rowData[getListFieldIndex("pdendqty")] = getNotdealNumberToNull(row, "pdendqty");
            rowData[getListFieldIndex("endadjqty")] = getNotdealNumberToNull(row, "endadjqty");
            rowData[getListFieldIndex("currcomqty")] = getNotdealNumberToNull(row, "currcomqty");
            rowData[getListFieldIndex("totalcomqty")] = getNotdealNumberToNull(row, "totalcomqty");
            if (isshowmaterial) {
                rowData[getListFieldIndex("currcomuse")] = getNotdealNumberToNull(row, "currcomuse");
                rowData[getListFieldIndex("totalcomuse")] = getNotdealNumberToNull(row, "totalcomuse");
            }
        }
    }

    /**
     * compareTo ignores scale, so 0, 0.00 and 0E-8 all count as zero and return null.
     */
    private BigDecimal getNotdealNumberToNull(Row row, String fileName) {
        BigDecimal value = row.getBigDecimal(fileName);
        return (value == null || BigDecimal.ZERO.compareTo(value) == 0) ? null : value;
    }

    /**
     * The same zero-to-null rule for a value that is already computed.
     */
    private BigDecimal getNotdealNumberToNull(BigDecimal value) {
        return (value == null || BigDecimal.ZERO.compareTo(value) == 0) ? null : value;
    }

    private void nullDo(BigDecimal[] bigDecimals) {
        if (CadEmptyUtils.isEmpty(bigDecimals)) {
            return;
        }
        for (BigDecimal bigDecimal : bigDecimals) {
            if (bigDecimal == null) {
                bigDecimal = new BigDecimal(0);
            }
        }
    }

    /**
     * Turns null into BigDecimal.ZERO and leaves any other value untouched.
     */
    private BigDecimal removeNull(BigDecimal bigDecimal) {
        if (bigDecimal == null) {
            return BigDecimal.ZERO;
        } else {
            return bigDecimal;
        }
    }

    /**
     * Builds a fresh RowMeta from the current flags on every call. Layout and indexes therefore
     * always follow the most recent query.
     */
    private RowMeta getRowMeta() {
        List<Field> field = getRowMetaField(isShowSubelement, isShowMaterialDetail);
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Linear scan for the column's position in the current layout. Each call rebuilds the row meta
     * through getRowMeta.
     */
    private int getListFieldIndex(String field) {
        Field[] fields = getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field.equals(fields[i].getName())) {
                return i;
            }
        }
        // -1 means the column is absent under the current flags. Using it as an array index would
        // throw, so callers guard flag-dependent columns with the same flags.
        return -1;
    }

    /**
     * Nests the grouped rows as period id to cost center id to rows, each list ordered by cost
     * object. With neither flag set, only finalResult rows are kept. Otherwise all rows are kept:
     * they are first bucketed by bill (the id alias of billno), and within each bill the final
     * result is placed before its detail rows.
     */
    private Map<Long, Map<Long, List<Row>>> removeCommon(Iterator<Row> rows) {
        // Period order follows first appearance. Without flags that is the dataset's
        // period-descending order. With flags it follows the bill buckets in ascending string
        // order of id.
        Map<Long, Map<Long, List<Row>>> map = new LinkedHashMap<>();
        Map<String, List<Row>> rowMap = Maps.newTreeMap();
        // Summary layout: detail rows are skipped entirely, so every row passed to count is a
        // final result.
        if (!isShowSubelement && !isShowMaterialDetail) {
            while (rows.hasNext()) {
                Row row = rows.next();
                if ("finalResult".equals(row.getString("type"))) {
                    // A TreeMap keeps cost centers in ascending id order within each period.
                    Map<Long, List<Row>> costCenterMap = map.computeIfAbsent(row.getLong("periodid"), k -> new TreeMap<>());
                    costCenterMap.computeIfAbsent(row.getLong("costcenterid"), k -> new ArrayList<>()).add(row);
                }
            }
        } else {
            while (rows.hasNext()) {
                Row row = rows.next();
                // Bills are bucketed in a TreeMap keyed by the id string, so buckets are processed
                // in lexical order of bill number.
                if (rowMap.containsKey(row.getString("id"))) {
                    rowMap.get(row.getString("id")).add(row);
                } else {
                    List<Row> list = new ArrayList<>();
                    list.add(row);
                    rowMap.put(row.getString("id"), list);
                }
            }
            for (Map.Entry<String, List<Row>> rm : rowMap.entrySet()) {
                List<Row> rs = rm.getValue();
                //根据type排序，由大到小，type=finalResult；type=detail
                Collections.sort(rs, new Comparator<Row>() {
                    @Override
                    public int compare(Row o1, Row o2) {
                        // Descending string order of type puts "finalResult" before "detail",
                        // because 'f' sorts after 'd'.
                        return o2.getString("type").compareTo(o1.getString("type"));
                    }
                });
                // Each bill's rows are appended in that order to their period and cost-center
                // list.
                for (int i = 0; i < rs.size(); i++) {
                    Row row = rs.get(i);
                    Map<Long, List<Row>> costCenterMap = map.computeIfAbsent(row.getLong("periodid"), k -> new TreeMap<>());
                    costCenterMap.computeIfAbsent(row.getLong("costcenterid"), k -> new ArrayList<>()).add(row);
                }
            }
        }
        // Final pass over every list.
        for (Map.Entry<Long, Map<Long, List<Row>>> longMapEntry : map.entrySet()) {
            Map<Long, List<Row>> costCenterMap = longMapEntry.getValue();
            for (Map.Entry<Long, List<Row>> ccData : costCenterMap.entrySet()) {
                List<Row> value = ccData.getValue();
                // List.sort is stable, so rows with the same cost object keep their earlier order,
                // with a bill's final result still ahead of its details. Example: [f1(co 7), d1(co
                // 5), d2(co 7)] becomes [d1, f1, d2].
                value.sort(Comparator.comparing(o -> o.getLong("costobject")));
            }
        }
        return map;
    }

    /**
     * Builds the result-bill filter from the request. Organisation and accounting method use
     * equality, currency and period use in, and the manufacturing organisation and cost center
     * conditions are added only when a value was given.
     */
    private QFilter getQfilter(ReportQueryParam reportQueryParam) {
        // 转换后的过滤条件
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object value = null;
        // 组织
        value = getFilterItemValue(filterInfo, "org");
        // getFilterItemValue has already turned a selected entity into its primary key, so this
        // compares ids.
        QFilter filter = new QFilter("org", "=", value);
        // 成本核算方式
        value = getFilterItemValue(filterInfo, "costaccount");
        filter.and(new QFilter("costaccount", "=", value));
        // 币别
        value = getFilterItemValue(filterInfo, "currency");
        // "in" accepts the list of ids that getFilterItemValue builds from a multi-select.
        filter.and(new QFilter("currency", "in", value));
        // 核算期间
        value = getFilterItemValue(filterInfo, CostCalResultRptQuery.PERIOD);
        filter.and(new QFilter("period", "in", value));
        // 生产组织
        value = getFilterItemValue(filterInfo, "manuorg");
        // The manufacturing organisation condition is matched through the cost object's manuorg
        // and not through a field of the result bill.
        if (value != null) {
            filter.and(new QFilter("costobject.manuorg", "in", value));
        }
        // 成本中心
        value = getFilterItemValue(filterInfo, CostCalResultRptQuery.COSTCENTER);
        if (value != null) {
            filter.and(new QFilter("costcenter", "in", value));
        }
        // 成本对象 + 成本对象主要物料
        Object costObjectId = getFilterItemValue(filterInfo, CostCalResultRptQuery.COSTOBJECT);
        Object materialId = getFilterItemValue(filterInfo, CostCalResultRptQuery.MATERIAL);
        // A cost object or material selection is turned into a set of main cost-object ids, using
        // the conditions built so far. If nothing matches, the in-list is empty.
        if (costObjectId != null || materialId != null) {
            filter.and(new QFilter("costobject", "in", getMainCostobjectIds(filter, costObjectId, materialId)));
        }
        return filter;
    }

    /**
     * Finds the main cost objects of result bills whose final-result entries point to any chosen
     * related cost object and/or any chosen material. When both lists are given, both filters
     * apply, so an entry must match both. An empty or null list adds no condition. The returned
     * set removes duplicates.
     */
    private Set<Long> getMainCostobjectIds(QFilter calResultFilter, Object costObjectIds, Object materialIds) {
        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
        // Only final-result entries carry the related cost object and its material used for
        // matching.
        QFilter detailFilter = new QFilter("entryentity.type", "=", "finalResult");
        // Each row pairs the bill's cost object with one entry's related cost object and that
        // object's material.
        DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "aca_calcresult",
                "costobject mainCostObjectId," +
                        "entryentity.relacostobject costobjectId," +
                        "entryentity.relacostobject.material materialId",
                new QFilter[]{calResultFilter, detailFilter}, "");

        // The value is expected to be the id list produced by getFilterItemValue for a
        // multi-select.
        if (costObjectIds != null) {
            List objList = (List) costObjectIds;
            if (!objList.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Object o : objList) {
                    sb.append(String.valueOf(o)).append(",");
                }
                // Builds an Algo filter expression by joining the ids with commas and cutting the
                // trailing comma. For [101, 102] it reads costobjectId in(101,102).
                dataSet = dataSet.filter("costobjectId in(" + sb.toString().substring(0, sb.length() - 1) + ")");
            }
        }
        // The same narrowing by the related cost object's material.
        if (materialIds != null) {
            List objList = (List) materialIds;
            if (!objList.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Object o : objList) {
                    sb.append(String.valueOf(o)).append(",");
                }
                dataSet = dataSet.filter("materialId in(" + sb.toString().substring(0, sb.length() - 1) + ")");
            }
        }
        // Iterating the DataSet reads every remaining row, and each main cost-object id is kept
        // once.
        for (Row row : dataSet) {
            ids.add(row.getLong("mainCostObjectId"));
        }
        return ids;
    }

    /**
     * Chooses the final display columns for the four flag combinations. Each list names only
     * columns that getRowMetaField defines for the same flags, and unitfield is always produced.
     */
    private String getSelectFields(Boolean isshowsubelement, Boolean isshowmaterialdetail) {
        if (isshowsubelement && isshowmaterialdetail) {
            // unitfield takes submatunit, or unit when that case test applies. currcomuse and
            // totalcomuse appear only in the material-detail lists.
            return "period,costcenter,costcentername,costobject,producttype,productgroup,material,unit,submatunit,case when submatunit=null then unit else submatunit end unitfield,matversion,auxpty," +
                    "element,subelement,submaterial,submatversion,submatauxpty,pdstartqty,pdstartamount," +
                    "startadjqty,startadjamt,pdcurrqty,pdcurramount,pdsumqty,pdsumamount,pdendqty,pdendamount," +
                    "endadjqty,endadjamt,currcomqty,currcomuse,currcomunitcost,currcomamount,totalcomqty,totalcomuse,totalcomunitcost,totalcomamount,yearpdsumqty,yearpdsumamount,yeartotalcomqty,yeartotalcomuse,"
                    + "yeartotalcomunitcost,yeartotalcomamount";
        } else if (isshowsubelement) {
            // Without material detail there is no submatunit column, so unitfield repeats unit.
            return "period,costcenter,costcentername,costobject,producttype,productgroup,material,unit,unit as unitfield,matversion,auxpty," +
                    "element,subelement,pdstartqty,pdstartamount," +
                    "startadjqty,startadjamt,pdcurrqty,pdcurramount,pdsumqty,pdsumamount,pdendqty,pdendamount," +
                    "endadjqty,endadjamt,currcomqty,currcomunitcost,currcomamount,totalcomqty,totalcomunitcost,totalcomamount,yearpdsumqty,yearpdsumamount,yeartotalcomqty,yeartotalcomuse,"
                    + "yeartotalcomunitcost,yeartotalcomamount";
        } else if (isshowmaterialdetail) {
            return "period,costcenter,costcentername,costobject,producttype,productgroup,material,unit,submatunit,case when submatunit=null then unit else submatunit end unitfield,matversion,auxpty," +
                    "submaterial,submatversion,submatauxpty,pdstartqty,pdstartamount,startadjqty,startadjamt,pdcurrqty,pdcurramount,pdsumqty," +
                    "pdsumamount,pdendqty,pdendamount,endadjqty,endadjamt,currcomqty,currcomuse,currcomunitcost,currcomamount,totalcomqty,totalcomuse," +
                    "totalcomunitcost,totalcomamount,yearpdsumqty,yearpdsumamount,yeartotalcomqty,yeartotalcomuse,"
                    + "yeartotalcomunitcost,yeartotalcomamount";
        } else {
            // Summary layout, with no element or sub-material columns.
            return "period,costcenter,costcentername,costobject,producttype,productgroup,material,unit,unit as unitfield,matversion,auxpty," +
                    "pdstartqty,pdstartamount,startadjqty,startadjamt,pdcurrqty,pdcurramount,pdsumqty,pdsumamount,pdendqty,pdendamount," +
                    "endadjqty,endadjamt,currcomqty,currcomunitcost,currcomamount,totalcomqty,totalcomunitcost,totalcomamount,yearpdsumqty,yearpdsumamount,yeartotalcomqty,yeartotalcomuse,"
                    + "yeartotalcomunitcost,yeartotalcomamount";
        }
    }

    /**
     * Select list for aca_calcresult, flattening header and entry fields into plain aliases. id is
     * the bill number and groups rows per bill in removeCommon. prec and subprec carry unit
     * precisions for setQty. Entry fields named yearsumcom* and sumcom* are renamed to
     * yeartotalcom* and totalcom*, the names used everywhere else in the class.
     */
    private String getQueryFields() {
        String files = "billno AS id," +
                "period AS periodid,period.name AS period,costcenter AS costcenterid,costcenter.number AS costcenter,costcenter.name AS costcentername," +
                "entryentity.relacostobject AS costobject,entryentity.relaproducttype producttype,costobject.productgroup productgroup,entryentity.type AS type,entryentity.material AS material," +
                "entryentity.matversion.name AS matversion,entryentity.auxpty AS auxpty,entryentity.element AS element," +
                "entryentity.subelement AS subelement,entryentity.submaterial AS submaterial,entryentity.submatversion.name AS submatversion," +
                "entryentity.subauxpty AS submatauxpty,entryentity.material.baseunit AS unit,entryentity.submaterial.baseunit AS submatunit," +
                "entryentity.material.baseunit.precision AS prec,entryentity.submaterial.baseunit.precision AS subprec,entryentity.pdstartqty AS pdstartqty," +
                "entryentity.pdstartamount AS pdstartamount,entryentity.startadjqty AS startadjqty,entryentity.startadjamt AS startadjamt," +
                "entryentity.pdcurrqty AS pdcurrqty,entryentity.pdcurramount AS pdcurramount,entryentity.pdsumqty AS pdsumqty," +
                "entryentity.pdsumamount AS pdsumamount,entryentity.pdendqty AS pdendqty,entryentity.pdendamount AS pdendamount," +
                "entryentity.endadjqty AS endadjqty,entryentity.endadjamt AS endadjamt," +
                "entryentity.yearpdsumqty as yearpdsumqty,entryentity.yearpdsumamount as yearpdsumamount," +
                "entryentity.yearsumcomqty as yeartotalcomqty,entryentity.yearsumcomuse as yeartotalcomuse," +
                "entryentity.yearsumcomunitcost as yeartotalcomunitcost,entryentity.yearsumcomamount as yeartotalcomamount," +
                "entryentity.currcomqty AS currcomqty,entryentity.currcomuse AS currcomuse," +
                "entryentity.currcomunitcost AS currcomunitcost,entryentity.currcomamount AS currcomamount," +
                "entryentity.sumcomqty AS totalcomqty,entryentity.sumcomuse AS totalcomuse," +
                "entryentity.sumcomunitcost AS totalcomunitcost,entryentity.sumcomamount AS totalcomamount";
        return files;
    }

    /**
     * Reads the check-box value and casts it to Boolean.
     */
    private Boolean isShowSubelement(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        return (Boolean) CalcRptHelper.getFilterItemValue(filterInfo, "isshowsubelement");
    }

    /**
     * Same as above for the material-detail check box.
     */
    private Boolean isShowMaterialDetail(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        return (Boolean) CalcRptHelper.getFilterItemValue(filterInfo, "isshowmaterialdetail");
    }

    // 获取过滤条件中过滤itemname属性对应的过滤条件值
    private Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        // Normalises a filter value into what QFilter needs. A single entity gives its primary key
        // and a collection gives a list of keys. Any other value is returned as is, and a missing
        // item or null value returns null, which getQfilter takes to mean the optional condition
        // is skipped.
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem == null || filterItem.getValue() == null) {
            return null;
        }
        Object value = filterItem.getValue();
        // A single selected base-data record becomes just its primary key.
        if (value instanceof DynamicObject) {
            return (((DynamicObject) value).getPkValue());
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection values = (DynamicObjectCollection) value;
            // A multi-select becomes a list of primary keys in collection order, suitable for an
            // in condition.
            return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        }
        return value;
    }
}
