/*
 * Builds per-group subtotals. Each group is split into detail rows and an optional summary row
 * (datatype "1"). If no summary row exists, one is made from the first detail row. The amount
 * fields of every detail row are added into the summary row. Unit costs and unit usages are then
 * recomputed on both the detail rows and the summary row. Detail rows whose shown fields are all
 * zero or null are dropped, and the summary row is always emitted last.
 */
package kd.macc.aca.report.calc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 按组小计，汇总行放在最后
 */
public class CalcResultRptCalcSubTotalFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Scale used when dividing amount by quantity for every unit-cost column.
     */
    private int pricePrecision;
    /**
     * Columns that are shown in the report. They decide whether a detail row counts as all zero,
     * and after the quantity fields are removed they are the amount columns that get subtotalled.
     */
    private Set<String> showQtyFields;

    public CalcResultRptCalcSubTotalFunction(int pricePrecision, Set<String> showQtyFields) {
        this.pricePrecision = pricePrecision;
        this.showQtyFields = showQtyFields;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> listRows = Lists.newArrayList();
        RowX compRow = null;
        for (RowX row : iterable) {
            // If a group holds more than one summary row, the last one read wins. The earlier ones
            // are neither kept nor emitted.
            if ("1".equals(row.getString(sourceRowMeta.getFieldIndex("datatype")))) {
                // 汇总行
                compRow = row;
            } else {
                listRows.add(row);
            }
        }
        
        // A group from the grouping step has at least one row. So when no summary row exists,
        // listRows is non-empty and get(0) is reached safely.
        if (compRow == null) {
            // 没有汇总行时，复制第一行作为汇总行
            compRow = listRows.get(0).copy();
            // 清空数量
            for (String col : CalcResultRptConstants.QTY_FIELDS) {
                // The copy still carries the first row's own values. The quantities are reset so
                // they do not inflate the subtotal.
                compRow.set(sourceRowMeta.getFieldIndex(col), BigDecimal.ZERO);
            }
            // Amounts start from zero too: the loop below adds every detail row, the copied one included.
            for (String col : showQtyFields) {
                int index = sourceRowMeta.getFieldIndex(col, false);
                if (index >= 0) {
                    compRow.set(index, BigDecimal.ZERO);
                }
            }
        }
        
        // 除去数量
        Set<String> amtQtys = new HashSet<>(showQtyFields);
        // When an existing summary row is used, its amounts are not reset, so the detail amounts
        // are added on top of whatever it already holds.
        amtQtys.removeAll(CalcResultRptConstants.QTY_FIELDS);
        // 小计金额类字段
        for (RowX row : listRows) {
            for (String col : amtQtys) {
                int index = sourceRowMeta.getFieldIndex(col, false);
                if (index < 0) {
                    continue;
                }
                // Null amounts on either side count as zero. For example, a summary amount of null
                // plus detail amounts 30 and 70 gives 100.
                BigDecimal amt = BigDecimalUtil.getOrZero(compRow.getBigDecimal(index));
                compRow.set(index, amt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(index))));
            }
            
        }
        
        // 重新计算下列值
        calcUnitCost(listRows, compRow, "currcomunitcost", "currcomamount", "currcomqty");
        calcUnitCost(listRows, compRow, "totalcomunitcost", "totalcomamount", "totalcomqty");
        calcUnitCost(listRows, compRow, "yeartotalcomunitcost", "yeartotalcomamount",
                "yeartotalcomqty");

        calcUnitUse(listRows, compRow, "currcomuse", "currcomqty");
        calcUnitUse(listRows, compRow, "sumcomuse", "totalcomqty");
        calcUnitUse(listRows, compRow, "yearsumcomuse", "yeartotalcomqty");

        // 消除全为0的行
        for (RowX row : listRows) {
            // Only detail rows are filtered. The summary row is collected even when every value in
            // it is zero.
            if (this.isZeroRow(row)) {
                continue;
            }
            collector.collect(row);
        }
        // 汇总行放在最后
        collector.collect(compRow);
    }

    /**
     * 判断是否全为0
     */
    private boolean isZeroRow(RowX row) {
        // Null counts as zero. With an empty showQtyFields, every detail row is judged zero and
        // only the summary row is emitted.
        for (String field : showQtyFields) {
            BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
            if (val != null && val.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 重新计算单位成本
     */
    private void calcUnitCost(List<RowX> rows, RowX compRow, String unitCostField, String finAmtField,
            String finQtyField) {
        int unitCostIndex = sourceRowMeta.getFieldIndex(unitCostField, false);
        
        // getResultRowMeta returns sourceRowMeta, so this index is looked up in the same metadata
        // as the other fields.
        int matIndex = getResultRowMeta().getFieldIndex("submaterial", false);

        // Resetting first ensures that any row not assigned below ends with a unit cost of 0,
        // rather than a stale value from the input.
        if (unitCostIndex >= 0) {
            for (RowX row : rows) {
                row.set(unitCostIndex, BigDecimal.ZERO);
            }
            // 初始化
            compRow.set(unitCostIndex, BigDecimal.ZERO);
        }

        int finamtIndex = sourceRowMeta.getFieldIndex(finAmtField, false);
        int finqtyIndex = sourceRowMeta.getFieldIndex(finQtyField, false);
        if (unitCostIndex >= 0 && finamtIndex >= 0 && finqtyIndex >= 0) {
            BigDecimal comFinQty = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finqtyIndex));

            BigDecimal comFinAmt = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finamtIndex));
            // The 4 is BigDecimal.ROUND_HALF_UP. For example, amount 100 and quantity 3 at
            // precision 2 give 33.33.
            if (comFinAmt.compareTo(BigDecimal.ZERO) != 0 && comFinQty.compareTo(BigDecimal.ZERO) != 0) {
                // 期末金额和数量都不为0
                compRow.set(unitCostIndex, setUnitCost(comFinAmt.divide(comFinQty, pricePrecision, 4)));
            }

            for (RowX row : rows) {
                BigDecimal finQty = BigDecimalUtil.getOrZero(row.getBigDecimal(finqtyIndex)); // 期末数量
                BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(finamtIndex)); // 期末总成本

                // A row with zero or null amount keeps the unit cost of 0 set above.
                if (finAmt.compareTo(BigDecimal.ZERO) == 0) {
                    // 期末金额为0， 无法取单耗
                    continue;
                }
                
                if (finQty.compareTo(BigDecimal.ZERO) != 0) {
                    // 期末金额、数量都不为0
                    row.set(unitCostIndex, setUnitCost(finAmt.divide(finQty, pricePrecision, 4)));
                } else {
                    // 期末金额不为0, 数量为0
                    if (matIndex >= 0 ) {
                        // A row with an amount but no quantity gets a unit cost only when it has
                        // no material and the group quantity is non-zero. For example, amount 50
                        // over a group quantity of 200 at precision 4 gives 0.2500.
                        Long matId = row.getLong(matIndex);
                        // 物料ID为空时才处理
                        if (CadEmptyUtils.isEmpty(matId) && comFinQty.compareTo(BigDecimal.ZERO) != 0) {
                            // 汇总行期末数量不为0, 单耗 = 该行期末总成本 / 汇总行期末数量
                            row.set(unitCostIndex,  setUnitCost(finAmt.divide(comFinQty, pricePrecision, 4)));
                        }
                    }
                }
                
                
            }

        }
    }
    
    /**
     * Clamps null or negative unit costs to zero. For example, amount -30 over quantity 10 yields
     * 0.
     */
    private BigDecimal setUnitCost(BigDecimal unitcost) {
        if (unitcost == null || unitcost.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
       return unitcost;
    }

    /**
     * 重新计算单位用量
     */
    private void calcUnitUse(List<RowX> rows, RowX compRow, String unitUseField, String finQtyField) {
        int compuseIndex = sourceRowMeta.getFieldIndex(unitUseField, false);

        // All usage values are reset first, so if the group quantity is zero, every row, including
        // the summary row, stays at 0.
        if (compuseIndex >= 0) {
            for (RowX row : rows) {
                row.set(compuseIndex, BigDecimal.ZERO);
            }
            // 初始化
            compRow.set(compuseIndex, BigDecimal.ZERO);
        }

        int finqtyIndex = sourceRowMeta.getFieldIndex(finQtyField, false);
        if (compuseIndex >= 0 && finqtyIndex >= 0) {
            BigDecimal comFinQty = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finqtyIndex));
            if (comFinQty.compareTo(BigDecimal.ZERO) != 0) {
                // 期末数量不为0
                for (RowX row : rows) {
                    BigDecimal finQty = BigDecimalUtil
                            .getOrZero(row.getBigDecimal(finqtyIndex)); // 期末数量
                    // Each detail row's usage is its share of the summary quantity, at scale 10
                    // rounded half-up. For example, 2 of 8 gives 0.2500000000. The summary row's
                    // own usage stays 0, and negative shares are not clamped.
                    row.set(compuseIndex, finQty.divide(comFinQty, 10, 4));
                }
            }
        }
    }
}
