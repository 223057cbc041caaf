// Stand-in for the platform's kd.bos.form.events.BeforeDoOperationEventArgs.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

/** The source is the FormOperate about to run. */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeDoOperationEventArgs(FormOperate operate) {
        super(operate);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
