// Stand-in for the platform's kd.bos.algo.JoinDataSet: a pending join collecting keys and select lists.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fieldsOfBothSides);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
