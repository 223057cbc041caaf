// Stand-in for the platform's kd.bos.form.field.TextEdit.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    public TextEdit(String key) {
        super(key);
    }

    public void addClickListener(ClickListener listener) {
        getClickListeners().add(listener);
    }
}
