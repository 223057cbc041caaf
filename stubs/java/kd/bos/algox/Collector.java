// Stand-in for the platform's kd.bos.algox.Collector: receives the rows a GroupReduceFunction emits.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
