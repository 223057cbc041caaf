// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: a pending groupBy collecting aggregates.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    DataSet finish();
}
