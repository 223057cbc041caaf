// Stand-in for the platform's kd.bos.algo.RowMeta: the ordered columns of a data set.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            if (index.putIfAbsent(this.fields[i].getName(), i) != null) {
                throw new IllegalArgumentException("duplicate field: " + this.fields[i].getName());
            }
        }
    }

    public int getFieldIndex(String field) {
        Integer i = index.get(field);
        if (i == null) {
            throw new IllegalArgumentException("field not found: " + field + " (fields: " + String.join(",", getFieldNames()) + ")");
        }
        return i;
    }

    public int getFieldIndex(String field, boolean failIfMissing) {
        Integer i = index.get(field);
        if (i == null && failIfMissing) {
            return getFieldIndex(field);
        }
        return i == null ? -1 : i;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
