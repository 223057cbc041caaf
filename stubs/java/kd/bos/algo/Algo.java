// Stand-in for the platform's kd.bos.algo.Algo: the factory of in-memory data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Algo {
    Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo() {
        };
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new MemDataSet(rowMeta, list);
    }
}
