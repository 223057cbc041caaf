// Stand-in for the platform's row implementation: a Row over a RowMeta and an Object[].
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

final class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return get(meta.getFieldIndex(field));
    }

    public Object get(int index) {
        return index < values.length ? values[index] : null;
    }

    public BigDecimal getBigDecimal(String field) {
        return Expr.toBigDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        return Expr.toBoolean(get(field));
    }

    public Long getLong(String field) {
        return Expr.toLong(get(field));
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal d ? d.toPlainString() : v.toString();
    }

    public Date getDate(String field) {
        return Expr.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
