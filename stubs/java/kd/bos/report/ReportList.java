// Stand-in for the platform's kd.bos.report.ReportList.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** The report grid; keeps its hyperlink listeners for the host. */
public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The live list of hyperlink listeners (the host fires them). */
    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }
}
