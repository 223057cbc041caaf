// Stand-in for the platform's kd.bos.report.filter.ReportFilter.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;

/** The report's filter panel; search() runs the report query through the host. */
public class ReportFilter extends Control {
    private final Runnable search;

    public ReportFilter(String key, Runnable search) {
        super(key);
        this.search = search;
    }

    public void search() {
        search.run();
    }

    /** The saved filter schemes (the stand-in keeps none); found by reflection in the program. */
    private List<FilterScheme> getSchemeList() {
        return new ArrayList<>();
    }
}
