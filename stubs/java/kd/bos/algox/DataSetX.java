// Stand-in for the platform's kd.bos.algox.DataSetX: a data set of a job, transformed step by step.
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public interface DataSetX {
    DataSetX addFields(Field[] fields, Object[] constantValues);

    DataSetX filter(FilterFunction f);

    DataSetX filter(String expr);

    RowMeta getRowMeta();

    Grouper groupBy(String[] fields);

    JoinDataSetX leftJoin(DataSetX right);

    DataSetX map(MapFunction f);

    /** One more aggregate over the grouping this DataSetX came from (it must be a Grouper sum/max result). */
    DataSetX max(String field);

    DataSetX orderBy(String[] fields);

    DataSetX removeFields(String[] fields);

    DataSetX select(String[] fields);

    /** One more aggregate over the grouping this DataSetX came from (it must be a Grouper sum/max result). */
    DataSetX sum(String field);

    DataSetX sum(String field, String alias);

    DataSetX union(DataSetX other);

    /** The rows as a DataSet, for handing results back to DataSet code. */
    DataSet toDataSet();
}
