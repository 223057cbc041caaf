// Stand-in for the platform's kd.bos.algo.Row: one read-only row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Long getLong(String field);

    String getString(String field);

    Date getDate(String field);
}
