// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /**
     * The rows as a DataSet. A column's type is that of its first non-null value (ObjectType when all
     * are null); a column mixing number classes becomes BigDecimal (Long when all are integral).
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        // Unlike the platform, which types each column from the entity's field metadata, this stub
        // reads the in-memory DataStore and types columns by their values. For example, a column
        // holding Integer 3 and Long 5 becomes LongType, and adding Double 1.5 makes every value a
        // BigDecimal.
        DataStore.Table t = DataStore.query(entityName, selectFields, filters, orderBys);
        Field[] fields = new Field[t.names().length];
        for (int c = 0; c < fields.length; c++) {
            Object first = null;
            boolean mixed = false;
            boolean decimal = false;
            for (Object[] row : t.rows()) {
                Object v = row[c];
                if (v == null) {
                    continue;
                }
                if (first == null) {
                    first = v;
                }
                mixed |= v instanceof Number && first instanceof Number && v.getClass() != first.getClass();
                decimal |= v instanceof BigDecimal || v instanceof Double || v instanceof Float;
            }
            DataType type = DataType.of(first);
            if (mixed) {
                type = decimal ? DataType.BigDecimalType : DataType.LongType;
                for (Object[] row : t.rows()) {
                    if (row[c] instanceof Number n) {
                        row[c] = decimal ? new BigDecimal(n.toString()) : n.longValue();
                    }
                }
            }
            fields[c] = new Field(t.names()[c], type);
        }
        return Algo.create(algoKey).createDataSet(t.rows().iterator(), new RowMeta(fields));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        DataStore.Table t = DataStore.query(entityName, selectFields, filters, orderBys);
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Object[] row : t.rows()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int c = 0; c < row.length; c++) {
                values.put(t.names()[c], row[c]);
            }
            out.add(new DynamicObject(values));
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.query(entityName, "", filters, null).rows().isEmpty();
    }
}
