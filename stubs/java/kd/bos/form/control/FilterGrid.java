// Stand-in for the platform's kd.bos.form.control.FilterGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/** The common filter grid: its filter columns ({"fieldName": ..., ...}) and picker listeners. */
public class FilterGrid extends Control {
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGrid(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The live list of picker listeners (the host fires them). */
    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<>() : filterColumns;
    }
}
