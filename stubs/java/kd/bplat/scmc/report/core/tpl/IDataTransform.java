// Stand-in for the platform's kd.bplat.scmc.report.core.tpl.IDataTransform: a step on the report's result DataSet.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {
    DataSet doTransform(DataSet srcData);
}
