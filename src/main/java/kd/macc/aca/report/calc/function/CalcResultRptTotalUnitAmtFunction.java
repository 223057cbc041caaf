/*
 * Recomputes a row's three unit costs (current, cumulative and year-to-date) from its own amount
 * and quantity. Each is amount divided by quantity at the configured price precision, rounded
 * half-up, with null or negative results set to zero. This is a row-by-row counterpart to the
 * summary-row calculation, with no group or detail rows involved.
 */
package kd.macc.aca.report.calc.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * 重算单位成本
 */

public class CalcResultRptTotalUnitAmtFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    /**
     * The default of 4 is always replaced by the constructor argument.
     */
    private int pricePrecision = 4;

    public CalcResultRptTotalUnitAmtFunction(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {

        // 重新计算下列值
        calcUnitCost(row, "currcomunitcost", "currcomamount", "currcomqty");
        calcUnitCost(row, "totalcomunitcost", "totalcomamount", "totalcomqty");
        calcUnitCost(row, "yeartotalcomunitcost", "yeartotalcomamount",
                "yeartotalcomqty");

        return row;
    }

    /**
     * 重新计算单位成本
     */
    private void calcUnitCost(RowX compRow, String unitCostField, String finAmtField,
            String finQtyField) {
        int unitCostIndex = sourceRowMeta.getFieldIndex(unitCostField, false);

        // Resetting first means the unit cost ends as 0 whenever the amount or quantity is zero or
        // a column is missing.
        if (unitCostIndex >= 0) {
            // 初始化
            compRow.set(unitCostIndex, BigDecimal.ZERO);
        }

        int finamtIndex = sourceRowMeta.getFieldIndex(finAmtField, false);
        int finqtyIndex = sourceRowMeta.getFieldIndex(finQtyField, false);
        if (unitCostIndex >= 0 && finamtIndex >= 0 && finqtyIndex >= 0) {
            BigDecimal comFinQty = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finqtyIndex));

            BigDecimal comFinAmt = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finamtIndex));
            // For example, amount 10 and quantity 4 at precision 2 give 2.50. An amount of -10
            // would be clamped to 0 by setUnitCost.
            if (comFinAmt.compareTo(BigDecimal.ZERO) != 0 && comFinQty.compareTo(BigDecimal.ZERO) != 0) {
                // 期末金额和数量都不为0
                compRow.set(unitCostIndex, setUnitCost(comFinAmt.divide(comFinQty, pricePrecision, 4)));
            }

        }
    }

    /**
     * Returns zero for null or negative input, and the input itself otherwise.
     */
    private BigDecimal setUnitCost(BigDecimal unitcost) {
        if (unitcost == null || unitcost.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
       return unitcost;
    }

}
