/*
 * Sets each field in the given list to zero on every row, leaving other columns untouched.
 */
package kd.macc.aca.report.calc.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 将指定字段设置为0
 */
public class CalcResultRptDealSumInputFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private List<String> yearPeriodFields;

    public CalcResultRptDealSumInputFunction(List<String> yearPeriodFields) {
        this.yearPeriodFields = yearPeriodFields;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        for (String field:yearPeriodFields) {
            // A negative index means the row metadata does not contain the field, so that field is
            // skipped.
            int index = sourceRowMeta.getFieldIndex(field);
            if (index>=0) {
                row.set(index, BigDecimal.ZERO);
            }
        }
        return row;
    }
}
