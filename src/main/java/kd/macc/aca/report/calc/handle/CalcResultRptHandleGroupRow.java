/*
 * Builds the grouped rows of the product cost result report. In summary mode, rows are summed on
 * the shown key columns minus the fields to clear, tagged datatype "1", and given unit amounts at
 * price precision. In detail mode, quantity fields are first merged per period and cost object
 * into "pro"-prefixed copies. Two sets are then built: detail rows tagged "6" and total rows
 * tagged "1", grouped on the non-detail columns. The two sets are unioned, and each group is
 * passed to a subtotal function that receives the price precision and the shown quantity columns.
 */
package kd.macc.aca.report.calc.handle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.report.calc.function.CalcResultRptCalcSubTotalFunction;
import kd.macc.aca.report.calc.function.CalcResultRptDealComQtyFunction;
import kd.macc.aca.report.calc.function.CalcResultRptDealMergeFunction;
import kd.macc.aca.report.calc.function.CalcResultRptTotalUnitAmtFunction;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品成本结果表 - 分组行数据转化
 *
 */
public class CalcResultRptHandleGroupRow implements IDataXTransform {
    private ReportDataCtx ctx;

    private CalcResultParam reportParam;

    public CalcResultRptHandleGroupRow(CalcResultParam calcResultParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = calcResultParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Set<String> detailShowCols = this.ctx.getShowKeyCols();
        if (reportParam.isShowDetail()) {//明细
            //1.成本对象数量字段汇总行处理
            List<String> qtyFields = ReportRptHelper.fieldsAddPreToList(CalcResultRptConstants.QTY_FIELDS.toArray(new String[0]), "pro");
            // The pro-prefixed quantity columns are added as BigDecimal so the merge function
            // below has fields to write into.
            srcData = ReportRptHelper.addBigDecimalFields(srcData, qtyFields.toArray(new String[0]));
            // One group per period and cost object. The merge function receives QTY_FIELDS and
            // whether the report has a detail filter.
            srcData = srcData.groupBy(new String[] { "period", "costobject" })
                    .reduceGroup(new CalcResultRptDealMergeFunction(CalcResultRptConstants.QTY_FIELDS, this.reportParam.isContainDetailFilter()));
            //合计行数据
            Set<String> compShowCols = new HashSet<>(detailShowCols);
            // Total rows group only on shown columns that are not detail columns, so they
            // aggregate across the detail dimensions. The copy is taken before the fields to clear
            // are removed below, so they are still present here.
            compShowCols.removeAll(reportParam.getDetailCols());
            //汇总数据
            detailShowCols.removeAll(this.reportParam.getNeedClearFields());
            DataSetX detailDataDsx = ReportRptHelper.groupSumAndMaxDeal(srcData, detailShowCols.toArray(new String[0]),
                    ctx.getShowQtyCols().toArray(new String[0]), null);
            detailDataDsx = detailDataDsx.addFields(new Field[] { new Field("datatype", DataType.StringType) }, new Object[] { "6" });

            //合计行
            DataSetX comtDataDsx = ReportRptHelper.groupSumAndMaxDeal(srcData, compShowCols.toArray(new String[0]), null,
                    qtyFields.toArray(new String[0]));
            //处理物料/工序的处理
            if (!CadEmptyUtils.isEmpty(this.reportParam.getNeedClearFields())) {
                // After the fields to clear are dropped, the totals are regrouped so rows that
                // differed only in those fields merge into one.
                compShowCols.removeAll(this.reportParam.getNeedClearFields());
                comtDataDsx = ReportRptHelper.groupSumAndMaxDeal(comtDataDsx, compShowCols.toArray(new String[0]),
                        qtyFields.toArray(new String[0]), null);
            }
            comtDataDsx = comtDataDsx.addFields(new Field[] { new Field("datatype", DataType.StringType) }, new Object[] { "1" });
            //处理完成数量
            Set<String> showQtyFields = new HashSet<>(ctx.getShowQtyCols());//非金额字段
            // Only shown columns that are also quantity fields are added as BigDecimal before
            // CalcResultRptDealComQtyFunction processes the total rows.
            showQtyFields.retainAll(CalcResultRptConstants.QTY_FIELDS);
            comtDataDsx = ReportRptHelper.addBigDecimalFields(comtDataDsx, showQtyFields.toArray(new String[0]));
            comtDataDsx = comtDataDsx.map(new CalcResultRptDealComQtyFunction(CalcResultRptConstants.QTY_FIELDS));
            //合并
            detailDataDsx = DataSetXHelper.unionIfRowDiff(detailDataDsx, comtDataDsx);
            //小计处理
            srcData = detailDataDsx.groupBy(compShowCols.toArray(new String[0]))
                    .reduceGroup(new CalcResultRptCalcSubTotalFunction(this.reportParam.getPricePrecision(), this.ctx.getShowQtyCols()));
        } else {//汇总
            detailShowCols.removeAll(this.reportParam.getNeedClearFields());
            srcData = ReportRptHelper.groupSumAndMaxDeal(srcData, detailShowCols.toArray(new String[0]), ctx.getShowQtyCols().toArray(new String[0]), null);
            srcData = srcData.addFields(new Field[] { new Field("datatype", DataType.StringType) }, new Object[] { "1" });
            srcData = srcData.map(new CalcResultRptTotalUnitAmtFunction(this.reportParam.getPricePrecision()));
        }
        return srcData;
    }
}
