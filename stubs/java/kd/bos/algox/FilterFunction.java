// Stand-in for the platform's kd.bos.algox.FilterFunction: keeps the rows of a DataSetX it accepts.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public abstract boolean test(RowX row);
}
