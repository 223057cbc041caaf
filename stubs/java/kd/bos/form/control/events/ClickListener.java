// Stand-in for the platform's kd.bos.form.control.events.ClickListener.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    /** The source of the event is the clicked control. */
    default void click(EventObject evt) {
    }
}
