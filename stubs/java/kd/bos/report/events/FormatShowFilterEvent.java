// Stand-in for the platform's kd.bos.report.events.FormatShowFilterEvent.
package kd.bos.report.events;

import java.util.EventObject;

/** The text that shows the query's filter above the report grid. */
public class FormatShowFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private String formatedFilterString;

    public FormatShowFilterEvent(Object source, String formatedFilterString) {
        super(source);
        this.formatedFilterString = formatedFilterString;
    }

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }
}
