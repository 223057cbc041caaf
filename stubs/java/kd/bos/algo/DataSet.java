// Stand-in for the platform's kd.bos.algo.DataSet: a data set that is its own (consuming) iterator.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {
    /** Releases the rows: a closed data set reads as empty. */
    @Override
    void close();

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String[] fields);

    DataSet copy();

    DataSet distinct();

    DataSet filter(String expr);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet fullJoin(DataSet right);

    RowMeta getRowMeta();

    GroupbyDataSet groupBy(String[] fields);

    boolean isEmpty();

    DataSet orderBy(String[] fields);

    DataSet removeFields(String[] fields);

    DataSet select(String exprs);

    DataSet select(String[] exprs);

    DataSet union(DataSet... others);
}
