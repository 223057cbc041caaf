// Stand-in for the platform's kd.bos.entity.datamodel.events.PackageDataEvent.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** One cell of the report grid: the source is the column, with the row and the row's no-link keys. */
public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient DynamicObject rowData;
    private final List<String> noLinkKey;

    public PackageDataEvent(Object column, DynamicObject rowData, List<String> noLinkKey) {
        super(column);
        this.rowData = rowData;
        this.noLinkKey = noLinkKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
