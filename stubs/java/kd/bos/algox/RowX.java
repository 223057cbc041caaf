// Stand-in for the platform's kd.bos.algox.RowX: a mutable row seen by algox functions.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Expr;

public class RowX {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public Object get(int index) {
        return values[index];
    }

    public BigDecimal getBigDecimal(int index) {
        return Expr.toBigDecimal(values[index]);
    }

    public Boolean getBoolean(int index) {
        return Expr.toBoolean(values[index]);
    }

    public Date getDate(int index) {
        return Expr.toDate(values[index]);
    }

    public Long getLong(int index) {
        return Expr.toLong(values[index]);
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof BigDecimal d ? d.toPlainString() : v.toString();
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
