/*
 * Builds a work-in-process quantity report for one accounting org and cost book over one or more
 * selected periods. For each period, loadDataByCondition reads four sources: the previous period's
 * closing quantities from calculation results, completed WIP adjustment bills split into start and
 * end adjustments, planned output bills and actual output bills. fullJoinDataSet then merges these
 * sources on manuorg, costcenter, costobject, cobillno, material and auxpty. query unions the
 * periods, derives the closing and computed check quantities, left-joins saved check records from
 * aca_wipcostchecksave and drops all-zero rows. When the org has multi-factory off, each source
 * writes 0L as manuorg so that the keys still line up.
 */
package kd.macc.aca.report.inout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Report list data plugin whose query method turns the report's filter values into the DataSet the
 * report lists.
 */
public class InputOutputRptQuery extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(InputOutputRptQuery.class);


    /**
     * Returns null when no selected period yields data. Otherwise it returns one row per period
     * and key, with the latest period first.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {

        FilterInfo queryParam = reportQueryParam.getFilter();
        Long org = queryParam.getLong("org");
        Long manuorg = queryParam.getLong("manuorgf");
        Long costaccount = queryParam.getLong("costaccount");
        DynamicObjectCollection mulperiod = queryParam.getDynamicObjectCollection("mulperiod");
        DynamicObjectCollection costcenterf = queryParam.getDynamicObjectCollection("costcenterf");
        // A missing cost center selection gives an empty set. Each later filter skips an empty
        // set, so all cost centers are then included.
        Set<Long> costCenterSet = costcenterf == null ? new HashSet<>(16) :
                costcenterf.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection costobjectf = queryParam.getDynamicObjectCollection("costobjectf");
        Set<Long> costObjectSet = costobjectf == null ? new HashSet<>(16) :
                costobjectf.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
        // The selected cost object ids go to the factory with the codes C, A and B. The next step
        // replaces the set with the costObjectId column of the returned DataSet, and every later
        // filter uses the replaced set.
        DataSet mainJoinSideCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(org, costObjectSet,
                new String[]{"C", "A", "B"});
        costObjectSet = datainputFactory.getLongIdSetFromDs(mainJoinSideCostobjectDs, "costObjectId", true);
        List<DataSet> resultList = new ArrayList<>();
        // Each period is loaded on its own. A null result from an empty org or cost book, or from
        // missing period dates, is skipped and does not stop the report.
        for (DynamicObject period : mulperiod) {
            DataSet periodData = loadDataByCondition(org, manuorg, costaccount, costCenterSet,
                    period, costObjectSet);
            if (periodData != null) {
                // The org and period ids are written in as long literals (the L suffix) because
                // the source rows do not carry them. The fixed column list gives every per-period
                // DataSet the same layout, so the union below lines up.
                periodData = periodData.select(org + "L as accountorg," + period.getLong("id") + "L as period," +
                        "manuorg,costcenter,costobject,cobillno,material,auxpty,startnum,startchangenum," +
                        "currentinput,currentfinish,endproductchange");
                resultList.add(periodData);
            }
        }
        DataSet result = null;
        if (resultList.isEmpty()) {
            return null;
        }
        // A single period needs no union. Otherwise the first DataSet is removed from the list
        // before the union, so it is not included twice.
        if (resultList.size() == 1) {
            result = resultList.get(0);
        } else {
            result = resultList.remove(0);
            result = result.union(resultList.toArray(new DataSet[0]));
        }
        // A key that had no row in some source leaves the full joins with null in that source's
        // quantity column. These nulls become 0 here so that the sums below do not turn null.
        result = result.select("accountorg,period,manuorg,costcenter,costobject," +
                "cobillno,material,auxpty," +
                "case when startnum=null then 0 else startnum end startnum," +
                "case when startchangenum=null then 0 else startchangenum end startchangenum," +
                "case when currentinput=null then 0 else currentinput end currentinput," +
                "case when currentfinish=null then 0 else currentfinish end currentfinish," +
                "case when endproductchange=null then 0 else endproductchange end endproductchange");
        // pdendqty is the closing quantity: opening, plus start adjustment, plus input, minus
        // finished output. For example, 10 + 2 + 5 - 8 = 9.
        result = result.select("accountorg,period,manuorg,costcenter,costobject," +
                "cobillno,material,auxpty,startnum,startchangenum,currentinput,currentfinish," +
                "endproductchange,startnum+startchangenum+currentinput-currentfinish as pdendqty");
        // checknumTemp adds the end adjustment to the closing quantity. Continuing the example, 9
        // + (-1) = 8.
        result = result.select("accountorg,period,manuorg,costcenter,costobject," +
                "cobillno,material,auxpty,startnum,startchangenum," +
                "currentinput,currentfinish,endproductchange,pdendqty,pdendqty+endproductchange as checknumTemp");
        // Saved check records are filtered by org, cost book and the same cost center and cost
        // object sets, but not by period. The period is matched in the join below, which pairs
        // each saved record with the row of its own period.
        QFilter wipCheckFilter = new QFilter("org", "=", org);
        wipCheckFilter.and("costaccount", "=", costaccount);
        if (!costCenterSet.isEmpty()) {
            wipCheckFilter.and("costcenter", "in", costCenterSet);
        }
        if (!costObjectSet.isEmpty()) {
            wipCheckFilter.and("costobject", "in", costObjectSet);
        }
        DataSet wipCheckData = QueryServiceHelper.queryDataSet("ww",
                "aca_wipcostchecksave",
                "org,manuorg,costobject.costcenter costcenter," +
                        "costaccount,period,costobject,checknum,modifier,modifytime,finadjustqty",
                wipCheckFilter.toArray(),
                null);
        // The left join keeps every computed row. A row with no saved record gets null checknum,
        // modifier, modifytime and finadjustqty. accountorg is matched against the saved record's
        // org column.
        result = result.leftJoin(wipCheckData)
                .on("accountorg", "org")
                .on("costcenter", "costcenter")
                .on("manuorg", "manuorg")
                .on("period", "period")
                .on("costobject", "costobject")
                .select(result.getRowMeta().getFieldNames(), new String[]{"checknum", "modifier", "modifytime", "finadjustqty"})
                .finish();
        // Where no check was saved, the computed quantity stands in for checknum, so profitnum
        // comes out 0 for those rows.
        result = result.select("accountorg,period,manuorg,costcenter,costobject,cobillno," +
                "material,auxpty,startnum,startchangenum,currentinput,currentfinish," +
                "endproductchange,pdendqty,checknumTemp," +
                "case when checknum=null then checknumTemp else checknum end checknum," +
                "modifier,modifytime,finadjustqty");
        // profitnum is saved minus computed, e.g. 8 - 9 = -1. A null finadjustqty counts as zero,
        // in fincheckqty and in the filter that drops rows where every quantity is zero.
        result = result.select("accountorg,period,manuorg,costcenter,costobject,cobillno," +
                "material productnum,auxpty,startnum,startchangenum,currentinput,currentfinish," +
                "endproductchange,pdendqty,checknum,modifier,modifytime,finadjustqty," +
                "checknum-checknumTemp as profitnum,currentfinish+(case when finadjustqty=null then 0 else finadjustqty end) as fincheckqty")
                .filter("!(startnum=0 and startchangenum=0 and currentinput=0 and currentfinish=0 and " +
                        "endproductchange=0 and pdendqty=0 and checknum=0 and (finadjustqty is null or finadjustqty=0))");
        // The sort uses the output column names. material leaves the select above as productnum,
        // so it is not a sort key here.
        return result.orderBy(new String[]{"period desc", "accountorg", "manuorg", "costcenter", "cobillno desc"});
    }


    /**
     * Builds one period's rows by fully joining four sources on the six key fields, so a key found
     * in any source appears once, with that source's quantity and nulls elsewhere. After logging,
     * it returns null when the org or cost book is empty, the period is null, or the period lacks
     * a begin or end date.
     */
    public DataSet loadDataByCondition(Long orgId, Long manuorgfId, Long costaccountId,
                                       Set<Long> costcenterfId, DynamicObject period, Set<Long> costObjectSet) {
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(costaccountId)) {
            logger.info("WipCostCheckService 传入参数核算组织或者成本账簿为空");
            return null;
        }
        if (period == null) {
            logger.info("WipCostCheckService 未找到当前期间");
            return null;
        }
        Date begindate = period.getDate("begindate");
        Date enddate = period.getDate("enddate");
        if (begindate == null || enddate == null) {
            logger.info("WipCostCheckService 当前期间开始和结束日期未维护");
            return null;
        }
        // When the org does not use multiple factories, a given manufacturing org is reset to 0
        // and logged as an error, since every source then writes 0L as manuorg.
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        if (!orgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuorgfId)) {
            manuorgfId = 0L;
            logger.error("数据错误,{}未开启多工厂请勿填写生产组织", orgId);
        }
        //取期初数量
        DataSet calcResult = getCalcResult(orgId, manuorgfId, costaccountId, costcenterfId, period, orgEnableMultiFactory, costObjectSet);
        //取期间盘点调整单
        DataSet wipAdjustBill = getWipAdjustBill(orgId, manuorgfId, costaccountId, costcenterfId, period, orgEnableMultiFactory, costObjectSet);
        // Start and end adjustments come from one query. adjustType stayed in that query's group
        // key, so the two kinds are separate rows, and each is renamed to its own quantity column
        // here.
        DataSet startDataSet = wipAdjustBill.filter("adjustType = 'START'").select("manuorg ,costcenter,costobject,cobillno," +
                "adjustqty as startchangenum,material,auxpty");
        DataSet endDataSet = wipAdjustBill.filter("adjustType = 'END'").select("manuorg ,costcenter,costobject,cobillno," +
                "adjustqty as endproductchange,material,auxpty");
        //取本期产量
        DataSet plannedOutPutBill = getPlannedOutPutBill(orgId, manuorgfId, costcenterfId, period, orgEnableMultiFactory, costObjectSet);
        //查询实际产量单的数量
        DataSet factnedoutputbill = getFactnedOutputBill(orgId, manuorgfId, costcenterfId, period, orgEnableMultiFactory, costObjectSet);
        // Each join keeps unmatched rows from both sides. The running DataSet therefore ends with
        // startnum, startchangenum, endproductchange, currentinput and currentfinish columns, plus
        // the six keys.
        DataSet fullDataSet = fullJoinDataSet(calcResult, startDataSet);
        fullDataSet = fullJoinDataSet(fullDataSet, endDataSet);
        fullDataSet = fullJoinDataSet(fullDataSet, plannedOutPutBill);
        fullDataSet = fullJoinDataSet(fullDataSet, factnedoutputbill);
        return fullDataSet;
    }


    /**
     * The opening quantity is the previous period's closing quantity (pdendqty + endadjqty) from
     * the finalResult entries, of the chosen manufacturing org when one is given, as in the
     * three other sources. If no previous period is found, prePeriodId stays 0 and the filter
     * uses that id.
     */
    private DataSet getCalcResult(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId, DynamicObject period, Boolean orgEnableMultiFactory, Set<Long> costObjectSet) {
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter costaccountQf = new QFilter("costaccount", "=", costaccountId);
        long prePeriodId = 0L;
        DynamicObject prePeriodDyn = PeriodHelper.getPreviousPeriod(period.getLong("id"));
        if (prePeriodDyn != null) {
            prePeriodId = prePeriodDyn.getLong("id");
        }
        QFilter periodQf = new QFilter("period", "=", prePeriodId);
        QFilter typeQf = new QFilter("entryentity.type", "=", "finalResult");
        if (!CadEmptyUtils.isEmpty(costcenterfId)) {
            orgQf.and(new QFilter("costcenter", "in", costcenterfId));
        }
        if (!CadEmptyUtils.isEmpty(manuorgfId)) {
            orgQf.and(new QFilter("costobject.manuorg", "=", manuorgfId));
        }
        if (!CadEmptyUtils.isEmpty(costObjectSet)) {
            orgQf.and(new QFilter("costobject", "in", costObjectSet));
        }
        String selectFile;
        // With multi-factory on, the cost object's own manuorg is used. Otherwise the constant 0L
        // matches the other sources.
        if (orgEnableMultiFactory) {
            selectFile = "costobject.manuorg as manuorg ," +
                    "entryentity.relacostobject.costcenter costcenter," +
                    "entryentity.relacostobject costobject," +
                    "entryentity.relacostobject.billno cobillno," +
                    "entryentity.pdendqty+entryentity.endadjqty as startnum," +
                    " entryentity.relacostobject.material as material," +
                    "entryentity.relacostobject.auxpty as auxpty";
        } else {
            selectFile = "0L as manuorg ," +
                    "entryentity.relacostobject.costcenter costcenter," +
                    "entryentity.relacostobject costobject," +
                    "entryentity.relacostobject.billno cobillno," +
                    "entryentity.pdendqty+entryentity.endadjqty as startnum," +
                    " entryentity.relacostobject.material as material," +
                    "entryentity.relacostobject.auxpty as auxpty";
        }
        DataSet calcResultData = QueryServiceHelper.queryDataSet("getCalcResult",
                "aca_calcresult",
                selectFile,
                new QFilter[]{orgQf, costaccountQf, periodQf, typeQf},
                null);
        // Entries that share the key are summed into one startnum row, so the full join meets at
        // most one row per key from this source.
        DataSet qtyDataSet = calcResultData.groupBy(
                new String[]{"manuorg", "costcenter", "costobject", "cobillno", "material", "auxpty"}).sum("startnum").finish();
        return qtyDataSet;
    }


    /**
     * Actual output: sums the entry qty of completed (billstatus C) aca bills whose bookdate lies
     * within the period, both ends inclusive, into currentfinish for each key.
     */
    private DataSet getFactnedOutputBill(Long orgId, Long manuorgfId, Set<Long> costcenterfId, DynamicObject period, Boolean orgEnableMultiFactory, Set<Long> costObjectSet) {
        ArrayList<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("bookdate", ">=", period.getDate("begindate")));
        qFilters.add(new QFilter("bookdate", "<=", period.getDate("enddate")));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        if (!CadEmptyUtils.isEmpty(manuorgfId)) {
            qFilters.add(new QFilter("manuorg", "=", manuorgfId));
        }
        if (!CadEmptyUtils.isEmpty(costcenterfId)) {
            qFilters.add(new QFilter("entryentity.costobject.costcenter", "in", costcenterfId));
        }
        if (!CadEmptyUtils.isEmpty(costObjectSet)) {
            qFilters.add(new QFilter("entryentity.costobject", "in", costObjectSet));
        }
        qFilters.add(new QFilter("appnum", "=", "aca"));
        String selectFile;
        if (orgEnableMultiFactory) {
            selectFile = "manuorg,entryentity.costobject.costcenter costcenter," +
                    "entryentity.costobject as costobject," +
                    "entryentity.costobject.billno cobillno," +
                    "entryentity.qty as currentfinish," +
                    "entryentity.costobject.material as material," +
                    "entryentity.costobject.auxpty as auxpty";
        } else {
            selectFile = "0L manuorg,entryentity.costobject.costcenter costcenter," +
                    "entryentity.costobject as costobject," +
                    "entryentity.costobject.billno cobillno," +
                    "entryentity.qty as currentfinish," +
                    "entryentity.costobject.material as material," +
                    "entryentity.costobject.auxpty as auxpty";
        }
        DataSet factnedOutputData = QueryServiceHelper.queryDataSet("",
                "cad_factnedoutputbill",
                selectFile,
                qFilters.toArray(new QFilter[0]),
                null);
        // Summed per key like the other sources, so one key never brings duplicate rows into the
        // full join.
        DataSet qtyDataSet = factnedOutputData.groupBy(
                new String[]{"manuorg", "costcenter", "costobject", "cobillno", "material", "auxpty"}).sum("currentfinish").finish();
        return qtyDataSet;
    }


    /**
     * Reads completed WIP adjustment bills booked to this exact period id, not a date range as the
     * output bills use, filtered by org and cost book.
     */
    private DataSet getWipAdjustBill(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId, DynamicObject period, Boolean orgEnableMultiFactory, Set<Long> costObjectSet) {
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter costaccountQf = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQf = new QFilter("period", "=", period.getLong("id"));
        if (!CadEmptyUtils.isEmpty(costcenterfId)) {
            orgQf.and(new QFilter("costcenter", "in", costcenterfId));
        }
        if (!CadEmptyUtils.isEmpty(manuorgfId)) {
            orgQf.and(new QFilter("manuorg", "=", manuorgfId));
        }
        if (!CadEmptyUtils.isEmpty(costObjectSet)) {
            orgQf.and(new QFilter("costobject", "in", costObjectSet));
        }
        QFilter statusQf = new QFilter("billstatus", "=", "C");
        String selectFile;
        if (orgEnableMultiFactory) {
            selectFile = "manuorg ,costcenter,costobject,costobject.billno cobillno,adjustqty," +
                    "adjustType,costobject.material as material,costobject.auxpty as auxpty";
        } else {
            selectFile = "0L manuorg ,costcenter,costobject,costobject.billno cobillno,adjustqty," +
                    "adjustType,costobject.material as material,costobject.auxpty as auxpty";
        }
        DataSet wipAdjustData = QueryServiceHelper.queryDataSet("getWipAdjustBill",
                "aca_wipadjustbill",
                selectFile,
                new QFilter[]{orgQf, costaccountQf, periodQf, statusQf},
                null);
        // adjustType stays in the group key so that loadDataByCondition can split START and END
        // rows. For example, START adjustments of 3 and -1 for one key give an adjustqty of 2,
        // which becomes startchangenum.
        DataSet qtyDataSet = wipAdjustData.groupBy(
                new String[]{"manuorg", "costcenter", "costobject", "cobillno", "adjustType", "material", "auxpty"}).sum("adjustqty").finish();
        return qtyDataSet;
    }

    /**
     * Planned output: sums the qty of completed aca bills whose bizdate lies within the period,
     * both ends inclusive, into currentinput. Here the org is matched on accountorg, not org.
     */
    private DataSet getPlannedOutPutBill(Long orgId, Long manuorgfId, Set<Long> costcenterfId, DynamicObject period, Boolean orgEnableMultiFactory, Set<Long> costObjectSet) {
        ArrayList<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("accountorg", "=", orgId));
        qFilters.add(new QFilter("bizdate", ">=", period.getDate("begindate")));
        qFilters.add(new QFilter("bizdate", "<=", period.getDate("enddate")));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        if (!CadEmptyUtils.isEmpty(manuorgfId)) {
            qFilters.add(new QFilter("manuorg", "=", manuorgfId));
        }
        if (!CadEmptyUtils.isEmpty(costcenterfId)) {
            qFilters.add(new QFilter("costobject.costcenter", "in", costcenterfId));
        }
        if (!CadEmptyUtils.isEmpty(costObjectSet)) {
            qFilters.add(new QFilter("costobject", "in", costObjectSet));
        }
        qFilters.add(new QFilter("appnum", "=", "aca"));
        String selectFile;
        if (orgEnableMultiFactory) {
            selectFile = "manuorg,costobject.costcenter costcenter,costobject,costobject.billno cobillno,qty as currentinput,costobject.material as material,costobject.auxpty as auxpty";
        } else {
            selectFile = "0L manuorg,costobject.costcenter costcenter,costobject,costobject.billno cobillno,qty as currentinput,costobject.material as material,costobject.auxpty as auxpty";
        }
        DataSet cad_plannedoutputbill = QueryServiceHelper.queryDataSet("getPlannedOutPutBill", "cad_plannedoutputbill",
                selectFile, qFilters.toArray(new QFilter[0]), null);
        DataSet qtyDataSet = cad_plannedoutputbill.groupBy(new String[]{"manuorg", "costcenter", "costobject", "cobillno", "material", "auxpty"}).sum("currentinput").finish();
        logger.info("cad_plannedoutputbill取值条件" + qFilters);
        return qtyDataSet;
    }


    /**
     * Full join of two keyed DataSets. The right side's six key fields are renamed with an r
     * suffix so both copies can be selected without a name clash, while its other fields keep
     * their names. Returns rightDataSet unchanged when fullDataSet is null.
     */
    private DataSet fullJoinDataSet(DataSet fullDataSet, DataSet rightDataSet) {
        if (fullDataSet == null) {
            return rightDataSet;
        }
        String[] fieldNames = rightDataSet.getRowMeta().getFieldNames();
        ArrayList<String> fileNameList = new ArrayList<>(10);
        StringBuilder sqlBuilder = new StringBuilder();
        // For example, with right fields manuorg, costcenter, costobject, cobillno, material,
        // auxpty and currentinput, the projection becomes the six renamed keys plus currentinput.
        // Only currentinput is added to the final select.
        for (String fieldName : fieldNames) {
            if ("manuorg".equals(fieldName)) {
                fileNameList.add("manuorg as manuorgr");
            } else if ("costcenter".equals(fieldName)) {
                fileNameList.add("costcenter as costcenterr");
            } else if ("costobject".equals(fieldName)) {
                fileNameList.add("costobject as costobjectr");
            } else if ("cobillno".equals(fieldName)) {
                fileNameList.add("cobillno as cobillnor");
            } else if ("material".equals(fieldName)) {
                fileNameList.add("material as materialr");
            } else if ("auxpty".equals(fieldName)) {
                fileNameList.add("auxpty as auxptyr");
            } else {
                fileNameList.add(fieldName);
                sqlBuilder.append(fieldName).append(',');
            }
        }
        // The left side's non-key fields are appended so that quantities gathered by earlier joins
        // survive. The keys are left out because the case expressions below rebuild them.
        String[] fullFieldNames = fullDataSet.getRowMeta().getFieldNames();
        Arrays.stream(fullFieldNames).forEach(o -> {
            if (!"manuorg".equals(o) &&
                    !"costcenter".equals(o) &&
                    !"costobject".equals(o) &&
                    !"cobillno".equals(o) &&
                    !"material".equals(o) &&
                    !"auxpty".equals(o)) {
                sqlBuilder.append(o).append(',');
            }
        });
        // key fields fall back to the right-hand side values when the left side has no match
        String sql =
                "case when costobject is null then costobjectr else costobject end costobject ," +
                        " case when cobillno is null then cobillnor else cobillno end cobillno ," +
                        " case when manuorg is null then manuorgr else manuorg end manuorg," +
                        " case when material is null then materialr else material end material," +
                        " case when auxpty is null then auxptyr else auxpty end auxpty," +
                        " case when costcenter is null then costcenterr else costcenter end costcenter";
        sqlBuilder.append(sql);
        // A row found only on the left gets null in the right side's quantity column. A row found
        // only on the right gets null left keys, which the case expressions fill in. Quantity
        // nulls stay null here and are zeroed in query.
        return fullDataSet.fullJoin(rightDataSet).
                on("manuorg", "manuorg").
                on("costcenter", "costcenter").
                on("costobject", "costobject").
                on("cobillno", "cobillno").
                on("material", "material").
                on("auxpty", "auxpty").
                select(fullFieldNames, fileNameList.toArray(new String[0])).
                finish().
                select(sqlBuilder.toString());
    }
}
