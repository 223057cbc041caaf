// Stand-in for the platform's kd.bos.algox.JoinDataSetX: a pending join of two DataSetX.
package kd.bos.algox;

public interface JoinDataSetX {
    JoinDataSetX on(String leftField, String rightField);

    DataSetX select(String[] leftFields, String[] rightFields);
}
