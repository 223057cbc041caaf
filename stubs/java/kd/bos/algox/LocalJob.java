// Stand-in for the platform's job implementation: runs DataSetX work in-process, in memory.
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;

public class LocalJob implements JobSession {
    public LocalJob() {
    }

    @Override
    public DataSetX fromInput(Input input) {
        DataSet ds;
        if (input instanceof OrmInput orm) {
            ds = orm.toDataSet();
        } else if (input instanceof DataSetInput dsi) {
            ds = dsi.toDataSet();
        } else {
            throw new IllegalArgumentException("unsupported input: " + input);
        }
        return MemDataSetX.of(ds);
    }
}
