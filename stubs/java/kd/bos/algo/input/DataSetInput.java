// Stand-in for the platform's kd.bos.algo.input.DataSetInput: a DataSet given to a job as input.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet toDataSet() {
        return dataSet;
    }
}
