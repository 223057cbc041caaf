/*
 * Copies, for each listed quantity field, the value of its "pro"-prefixed counterpart into the
 * field itself. For example, currcomqty takes the value of procurrcomqty. A field is left
 * unchanged if either column is missing from the row metadata.
 */
package kd.macc.aca.report.calc.function;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 处理期末数量，从原始字段取
 */
public class CalcResultRptDealComQtyFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private List<String> qtyFields = null;

    public CalcResultRptDealComQtyFunction(List<String> qtyFields) {
        this.qtyFields = qtyFields;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        for (String field : qtyFields) {
            String proField = "pro" + field;

            int index = sourceRowMeta.getFieldIndex(field, false);
            int sindex = sourceRowMeta.getFieldIndex(proField, false);
            if (index >= 0 && sindex >= 0) {
                row.set(index, row.get(sindex));
            }
        }
        return row;
    }

}
