// Stand-in for the platform's kd.bos.algox.Grouper: a pending groupBy of a DataSetX.
package kd.bos.algox;

public interface Grouper {
    DataSetX max(String field);

    DataSetX reduceGroup(GroupReduceFunction f);

    DataSetX sum(String field);

    DataSetX sum(String field, String alias);
}
