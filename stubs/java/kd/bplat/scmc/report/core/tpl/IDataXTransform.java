// Stand-in for the platform's kd.bplat.scmc.report.core.tpl.IDataXTransform: a step on the report's DataSetX.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {
    DataSetX doTransform(DataSetX srcData);
}
