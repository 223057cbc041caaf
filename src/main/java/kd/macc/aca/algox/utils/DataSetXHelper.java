package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * DataSetX helpers of the report calculations.
 */
public class DataSetXHelper {

    /**
     * Unions two DataSetX whose columns may differ. Each side gets the columns only the other has,
     * filled with null; the result has the first one's columns in its order, then the second one's
     * own columns in theirs, and the rows of the first followed by those of the second. Columns are
     * matched by name. Null stands for no rows.
     */
    public static DataSetX unionIfRowDiff(DataSetX first, DataSetX second) {
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        first = addMissingFields(first, second.getRowMeta());
        second = addMissingFields(second, first.getRowMeta());
        RowMeta resultMeta = first.getRowMeta();
        if (!Arrays.equals(resultMeta.getFieldNames(), second.getRowMeta().getFieldNames())) {
            second = second.map(new FieldOrderFunction(resultMeta));
        }
        return first.union(second);
    }

    /** The DataSetX with the fields of other that it lacks added as null columns of their type. */
    private static DataSetX addMissingFields(DataSetX dataSetX, RowMeta other) {
        Set<String> names = new HashSet<>(Arrays.asList(dataSetX.getRowMeta().getFieldNames()));
        List<Field> missing = new ArrayList<>(16);
        for (Field field : other.getFields()) {
            if (!names.contains(field.getName())) {
                missing.add(new Field(field.getName(), field.getDataType()));
            }
        }
        if (missing.isEmpty()) {
            return dataSetX;
        }
        return dataSetX.addFields(missing.toArray(new Field[0]), new Object[missing.size()]);
    }

    /**
     * Puts the values of each row in the order of the result RowMeta, which has the same field
     * names as the source.
     */
    private static class FieldOrderFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private final RowMeta resultRowMeta;

        FieldOrderFunction(RowMeta resultRowMeta) {
            this.resultRowMeta = resultRowMeta;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return resultRowMeta;
        }

        @Override
        public RowX map(RowX row) {
            String[] fieldNames = resultRowMeta.getFieldNames();
            Object[] values = new Object[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                values[i] = row.get(sourceRowMeta.getFieldIndex(fieldNames[i]));
            }
            return new RowX(values);
        }
    }
}
