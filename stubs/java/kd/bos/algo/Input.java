// Stand-in for the platform's kd.bos.algo.Input: what a job can read a DataSetX from.
package kd.bos.algo;

public interface Input {
}
