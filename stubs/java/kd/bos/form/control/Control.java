// Stand-in for the platform's kd.bos.form.control.Control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

/** A control of a form, named by its key; keeps its click listeners for the host. */
public class Control {
    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The live list of click listeners (the host fires them on a click). */
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + key;
    }
}
