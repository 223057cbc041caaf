// Stand-in for the platform's kd.bos.algox.JobSession: the job that reads inputs as DataSetX.
package kd.bos.algox;

import kd.bos.algo.Input;

public interface JobSession {
    DataSetX fromInput(Input input);
}
