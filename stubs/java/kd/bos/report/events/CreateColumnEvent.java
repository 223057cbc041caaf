// Stand-in for the platform's kd.bos.report.events.CreateColumnEvent.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class CreateColumnEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient List<AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns) {
        super(source);
        this.columns = columns;
    }

    /** The live list of the report's columns. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
