package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Unions of report data sets.
 */
public class DataSetUtils {

    /** The rows of a, then those of b; the two have the same columns. Null stands for no rows. */
    public static DataSet union(DataSet a, DataSet b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return a.union(b);
    }

    /**
     * The rows of a, then those of b, when their columns may differ: the result has a's columns,
     * then b's columns a lacks; fields are matched by name and a row gets null in the columns its
     * set lacks. Null stands for no rows.
     */
    public static DataSet unionIfRowDiff(DataSet a, DataSet b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        List<String> aFields = Arrays.asList(a.getRowMeta().getFieldNames());
        List<String> bFields = Arrays.asList(b.getRowMeta().getFieldNames());
        Set<String> allFields = new LinkedHashSet<>(aFields);
        allFields.addAll(bFields);
        List<String> missingInA = new ArrayList<>(allFields);
        missingInA.removeAll(aFields);
        List<String> missingInB = new ArrayList<>(allFields);
        missingInB.removeAll(bFields);
        if (!missingInA.isEmpty()) {
            a = a.addNullField(missingInA.toArray(new String[0]));
        }
        if (!missingInB.isEmpty()) {
            b = b.addNullField(missingInB.toArray(new String[0]));
        }
        String[] order = allFields.toArray(new String[0]);
        if (!Arrays.equals(order, b.getRowMeta().getFieldNames())) {
            b = b.select(order);
        }
        return a.union(b);
    }
}
