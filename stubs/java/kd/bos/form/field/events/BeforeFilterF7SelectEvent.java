// Stand-in for the platform's kd.bos.form.field.events.BeforeFilterF7SelectEvent.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Fired before the picker of a filter-grid column opens; the source is the FilterGrid. */
public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final transient List<QFilter> qfilters;
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The live list of the picker's filters. */
    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
