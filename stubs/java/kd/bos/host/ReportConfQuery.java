// Stand-in host: the hook through which a "reportConf" form runs the report framework (kd.bplat.scmc.report).
package kd.bos.host;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Implemented by kd.bplat.scmc.report.core.ReportDataHandle (public no-arg constructor): the host
 * calls it for a form whose definition has "reportConf".
 */
public interface ReportConfQuery {
    /** The result rows and the shown columns (null columns: the host builds them as for a query plug-in). */
    record Result(DataSet data, List<AbstractReportColumn> columns) {
    }

    Result query(FormDefinition definition, ReportQueryParam param) throws Throwable;
}
