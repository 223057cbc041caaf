// Stand-in for the platform's kd.bos.form.events.HyperLinkClickEvent.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** A click on a report cell link: the column key, the row index and the row. */
public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final int rowIndex;
    private final transient DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
