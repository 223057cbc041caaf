// Stand-in for the platform's kd.bos.mvc.report.ReportView.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.host.FormDefinition;
import kd.bos.host.Notice;
import kd.bos.host.PageCache;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

/**
 * The view of an open report form. It keeps what the plug-in asks of it (notifications,
 * visibility, enablement, updateView calls, forms shown, page cache) for the host. Controls are
 * made on first use from the definition: basedata -> BasedataEdit, mulbasedata -> MulBasedataEdit,
 * text -> TextEdit, filtergrid -> FilterGrid, "reportfilterap" -> ReportFilter, "reportlistap" ->
 * ReportList, "commonfs" (when not defined) -> a FilterGrid with no columns, any other key -> a plain
 * Control.
 */
public class ReportView implements IReportView {
    private final FormDefinition definition;
    private final FormShowParameter parameter;
    private final IDataModel model;
    private final Runnable search;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public ReportView(FormDefinition definition, FormShowParameter parameter, IDataModel model, Runnable search) {
        this.definition = definition;
        this.parameter = parameter;
        this.model = model;
        this.search = search;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        if ("reportfilterap".equals(key)) {
            return new ReportFilter(key, search);
        }
        if ("reportlistap".equals(key)) {
            return new ReportList(key);
        }
        FormDefinition.Field f = definition.field(key);
        String type = f == null ? ("commonfs".equals(key) ? "filtergrid" : "") : String.valueOf(f.type());
        switch (type) {
            case "basedata":
                return new BasedataEdit(key);
            case "mulbasedata":
                return new MulBasedataEdit(key);
            case "text":
                return new TextEdit(key);
            case "filtergrid": {
                FilterGrid grid = new FilterGrid(key);
                List<Map<String, Object>> columns = new ArrayList<>();
                if (f != null) {
                    f.columns().forEach(c -> columns.add(new LinkedHashMap<>(c)));
                }
                grid.setFilterColumns(columns);
                return grid;
            }
            default:
                return new Control(key);
        }
    }

    @Override
    public String getEntityId() {
        return definition.formId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, Boolean.TRUE.equals(show));
        }
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add(new Notice("error", message));
    }

    @Override
    public void showTipNotification(String message) {
        notices.add(new Notice("tip", message));
    }

    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
    }

    @Override
    public void updateView() {
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    public ReportFilter getCustomFilterContainer() {
        return getControl("reportfilterap");
    }

    // ---- what the host reads

    /** The notifications shown, in order. */
    public List<Notice> getNotices() {
        return notices;
    }

    /** Keys the plug-in made visible (true) or hidden (false); absent keys are visible. */
    public Map<String, Boolean> getVisibility() {
        return visible;
    }

    /** Keys the plug-in enabled (true) or disabled (false); absent keys are enabled. */
    public Map<String, Boolean> getEnablement() {
        return enabled;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isMustInput(String key) {
        return controls.get(key) instanceof BasedataEdit b && b.isMustInput();
    }

    /** The keys of the updateView calls in order ("" for updateView()). */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    /** The forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public PageCache getPageCacheValues() {
        return pageCache;
    }

    /** The controls made so far. */
    public Map<String, Control> getControls() {
        return controls;
    }
}
