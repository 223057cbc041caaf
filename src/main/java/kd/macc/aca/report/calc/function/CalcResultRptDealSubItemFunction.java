/*
 * Rewrites non-final rows that carry a sub-element (ssubelement). Their quantity fields are
 * zeroed, and each field listed in SUBITEM_FIELDS is overwritten with the value of its
 * "s"-prefixed counterpart. Final-result rows and rows without a sub-element are returned
 * unchanged.
 */
package kd.macc.aca.report.calc.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 子项不为空时，数量清为0，并用子项字段的值代替对应字段
 */
public class CalcResultRptDealSubItemFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // 期末最终结果不处理
        String type = row.getString(sourceRowMeta.getFieldIndex("type"));
        if ("finalResult".equals(type)) {
            return row;
        }

        // 子项为空时不处理
        Long ssubelement = row.getLong(sourceRowMeta.getFieldIndex("ssubelement"));
        // Rows whose sub-element value is empty according to CadEmptyUtils keep their own
        // quantities and values.
        if (CadEmptyUtils.isEmpty(ssubelement)) {
            return row;
        }

        // 数量清为0
        for (String field : CalcResultRptConstants.QTY_FIELDS) {
            int index = sourceRowMeta.getFieldIndex(field, false);
            if (index >= 0) {
                row.set(index, BigDecimal.ZERO);
            }
        }
        // 用子项字段的值代替对应字段的值
        for (String field : CalcResultRptConstants.SUBITEM_FIELDS) {
            // For example, the field amount would take the value of samount. A field is skipped
            // when either column is missing.
            String subitemField = "s" + field;

            int index = sourceRowMeta.getFieldIndex(field, false);
            int sindex = sourceRowMeta.getFieldIndex(subitemField, false);
            if (index >= 0 && sindex >= 0) {
                row.set(index, row.get(sindex));
            }
        }

        return row;
    }
}
