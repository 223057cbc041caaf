// Stand-in for the platform's kd.bos.form.events.AfterDoOperationEventArgs.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterDoOperationEventArgs(FormOperate operate) {
        super(operate);
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }
}
