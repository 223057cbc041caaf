/*
 * Appends subtotal and grand-total rows to the calculation result report data and sorts the
 * result. doTransform tags every row with order flag columns, then rolls the quantity columns up
 * by cost center, then by period, then into a total per currency, each level through
 * groupSumQtyField, which stamps its rows with a datatype code and flag values. The total rows
 * pass through a unit-price function and are unioned with the source rows. The whole set is then
 * ordered by the columns getSortField builds from the same flags. doTransform adds currencyfield
 * to the context's shown key columns before grouping, and getSortField reads those columns
 * afterwards.
 */
package kd.macc.aca.report.calc.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.report.calc.function.CalcResultRptTotalUnitAmtFunction;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计算结果报表的合计行处理
 */
public class CalcResultRptHandleSumRow implements IDataXTransform {
    private ReportDataCtx ctx;
    private CalcResultParam reportParam;

    public CalcResultRptHandleSumRow(CalcResultParam calcResultParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = calcResultParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Every incoming row starts with all four order flags at 0 and the report currency in
        // currencyfield; since that value is the same on each row, grouping by currencyfield alone
        // later gives at most one grand-total row.
        srcData = srcData.addFields(new Field[]{new Field("costobjectnumo", DataType.IntegerType), new Field("costcenternumo", DataType.IntegerType),
                        new Field("periodnumo", DataType.IntegerType), new Field("allo", DataType.IntegerType), new Field("currencyfield", DataType.LongType)},
                new Object[]{0, 0, 0, 0, reportParam.getCurrencyId()});
        srcData = srcData.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype"));
                // Rows whose datatype is not "6" get costobjectnumo 1, so the "costobjectnumo
                // desc" sort puts them before datatype "6" rows whose earlier sort keys are equal.
                if (!"6".equals(datatype)) {
                    row.set(sourceRowMeta.getFieldIndex("costobjectnumo"), 1);
                }
                return row;
            }
        });

        DataSetX totalAllDsx = null;
        DataSetX compDataDsx = null;
        // With detail shown, only datatype '1' rows feed the subtotals; otherwise all rows do.
        if (reportParam.isShowDetail()) {
            compDataDsx = srcData.filter("datatype='1'");
        } else {
            compDataDsx = srcData;
        }

        // Written into the shared context so the groupings below keep the currency column, and
        // getSortField later sees it among the shown columns.
        ctx.getShowKeyCols().add("currencyfield");
        Set<String> groupCols = new HashSet<String>(ctx.getShowKeyCols());
        DataSetX costcenterDsx = null;
        // Cost-center subtotal: the columns getDownKeyCols returns for costcenter are dropped from
        // the grouping and the rest are summed into datatype "7" rows with costcenternumo 1;
        // groupCols stays reduced for the period step.
        if (groupCols.contains("costcenter")) {
            List<String> inKeys = ReportRptHelper.getDownKeyCols("costcenter", "number", reportParam.getAllKeyCols());
            groupCols.removeAll(inKeys);
            costcenterDsx = groupSumQtyField(compDataDsx, groupCols, ctx.getShowQtyCols(), "7", 0, 1, 0, 0);
            totalAllDsx = costcenterDsx;
        }

        DataSetX periodDsx = null;
        if (groupCols.contains("period")) {
            List<String> inKeys = ReportRptHelper.getDownKeyCols("period", "number", reportParam.getAllKeyCols());
            groupCols.removeAll(inKeys);

            // When cost-center subtotals exist, the period subtotal rolls them up further instead
            // of regrouping the source rows; its rows get datatype "8" and periodnumo 1.
            if (costcenterDsx != null) {
                periodDsx = groupSumQtyField(costcenterDsx, groupCols, ctx.getShowQtyCols(), "8", 0, 0, 1, 0);
            } else {
                periodDsx = groupSumQtyField(compDataDsx, groupCols, ctx.getShowQtyCols(), "8", 0, 0, 1, 0);
            }
            if (totalAllDsx != null) {
                totalAllDsx = DataSetXHelper.unionIfRowDiff(totalAllDsx, periodDsx);
            } else {
                totalAllDsx = periodDsx;
            }
        }

        // The grand total is summed from the most rolled-up set available: period subtotals, else
        // cost-center subtotals, else the source rows.
        DataSetX totalDsx = null;
        if (periodDsx != null) {
            totalDsx = periodDsx;
        } else if (costcenterDsx != null) {
            totalDsx = costcenterDsx;
        } else {
            totalDsx = compDataDsx;
        }

        Set<String> groupFields = new HashSet<String>(16);
        groupFields.add("currencyfield");

        // Grouped by currencyfield only, giving datatype "9" rows with allo 1, which the leading
        // "allo asc" sort places after all other rows.
        totalDsx = groupSumQtyField(totalDsx, groupFields, ctx.getShowQtyCols(), "9", 0, 0, 0, 1);
        if (totalAllDsx != null) {
            totalAllDsx = DataSetXHelper.unionIfRowDiff(totalAllDsx, totalDsx);
        } else {
            totalAllDsx = totalDsx;
        }

        // The unit-price function with the report's price precision runs only on subtotal and
        // total rows; the detail rows in srcData are not mapped by it.
        totalAllDsx = totalAllDsx.map(new CalcResultRptTotalUnitAmtFunction(reportParam.getPricePrecision()));


        //处理子物料多单位问题
        srcData = DataSetXHelper.unionIfRowDiff(srcData, totalAllDsx);
        // When both unit and submatunit are shown, a non-empty submatunit overwrites unit on that
        // row, then the submatunit column is removed so only one unit column remains.
        if (ctx.getShowKeyCols().contains("unit") && ctx.getShowKeyCols().contains("submatunit")) {
            srcData = srcData.map(new MapFunction() {

                @Override
                public RowMeta getResultRowMeta() {
                    return sourceRowMeta;
                }

                @Override
                public RowX map(RowX row) {
                    Long submatunit = row.getLong(sourceRowMeta.getFieldIndex("submatunit"));
                    if (!CadEmptyUtils.isEmpty(submatunit)) {
                        row.set(sourceRowMeta.getFieldIndex("unit"), submatunit);
                    }
                    return row;
                }
            });
            srcData = srcData.removeFields(new String[]{"submatunit"});
        }

        // 排序
        List<String> orderFields = getSortField();
        return srcData.orderBy(orderFields.toArray(new String[0]));
    }

    /**
     * Builds the orderBy list: allo first, then shown keys from getUpKeyCols for element, then
     * costobjectnumo, then number columns when detail is shown. Keys in ADD_NUM_FIELDS are not
     * sorted by value; period and costcenter also add their flag, so among rows with equal earlier
     * keys, subtotals (flag 1) follow the others (flag 0).
     */
    private List<String> getSortField() {
        List<String> inKeys = ReportRptHelper.getUpKeyCols("element", "number", reportParam.getAllKeyCols());
        List<String> orderFields = new ArrayList<>(10);
        orderFields.add("allo asc");
        List<String> notSortField = Arrays.asList("currencyfield", "datatype", "unit", "closestatus", "closedate");
        //先按期间、费用中心升序排列
        List<String> hasOrderField = Arrays.asList("period", "costcenter");
        // 按产品类型降序排列
        List<String> descField = Collections.singletonList("producttype");
        for (String key : inKeys) {
            if (ctx.getShowKeyCols().contains(key) && !notSortField.contains(key)) {
                if (!CalcResultRptConstants.ADD_NUM_FIELDS.contains(key)) {
                    if (descField.contains(key)) {
                        orderFields.add(key + " desc");
                    } else {
                        orderFields.add(key + " asc");
                    }
                }
                if (hasOrderField.contains(key)) {
                    orderFields.add(key + "numo asc");
                }
            }
        }

        orderFields.add("costobjectnumo desc");
        if (reportParam.isShowDetail()) {
            if (ctx.getShowKeyCols().contains("materialnumber")) {
                orderFields.add("materialnumber asc");
            }
            if (ctx.getShowKeyCols().contains("elementnumber")) {
                orderFields.add("elementnumber asc");
            }
            if (ctx.getShowKeyCols().contains("subelementnumber")) {
                orderFields.add("subelementnumber asc");
            }
            if (ctx.getShowKeyCols().contains("submaterialnumber")) {
                orderFields.add("submaterialnumber asc");
            }
        }
        return orderFields;
    }

    /**
     * Groups srcDsx by groupFields and sums each quantity column, chaining each further sum onto
     * the previous result, then stamps every result row with the given datatype code and the four
     * flag values.
     */
    private DataSetX groupSumQtyField(DataSetX srcDsx, Set<String> groupFields, Set<String> qtyFields, String datatype,
                                      int costobjectnumo, int costcenternumo, int periodnumo, int allo) {
        DataSetX sumDsx = null;
        Grouper grouper = srcDsx.groupBy(groupFields.toArray(new String[0]));
        for (String showQtyCol : qtyFields) {
            if (sumDsx == null) {
                sumDsx = grouper.sum(showQtyCol);
            } else {
                sumDsx = sumDsx.sum(showQtyCol);
            }
        }
        //防止sumDsx为null
        if (sumDsx == null) {
            // With no quantity columns there is no grouper result. A filter that matches no row
            // then gives an empty set with the group columns, and no subtotal rows are added.
            sumDsx = srcDsx.select(groupFields.toArray(new String[0])).filter("1!=1");
        }
        return sumDsx.addFields(new Field[]{new Field("datatype", DataType.StringType),
                        new Field("costobjectnumo", DataType.IntegerType),
                        new Field("costcenternumo", DataType.IntegerType),
                        new Field("periodnumo", DataType.IntegerType),
                        new Field("allo", DataType.IntegerType)},
                new Object[]{datatype, costobjectnumo, costcenternumo, periodnumo, allo});
    }
}
