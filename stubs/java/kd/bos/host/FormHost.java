// Stand-in host: opens a report form of the program and drives it as the platform's client would.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One open report form: its definition (forms/<formId>.json), plug-in, view and model. Each step
 * (set, f7, click, op, query, link, returnData) runs the plug-in callbacks the platform would run;
 * a KDBizException thrown by a callback is shown as an error notification and ends the step.
 */
public final class FormHost {
    /** The gridPK passed to processRowData. */
    public static final String GRID_KEY = "reportlistap";

    private final FormDefinition definition;
    private final FormShowParameter parameter;
    private final FormModel model;
    private final ReportView view;
    private final AbstractReportFormPlugin plugin;
    private final int logStart;

    private ListShowParameter lastPicker;
    private List<DynamicObject> lastPicked;
    private ReportQueryParam lastQueryParam;
    private String filterText;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows;
    private final Map<Integer, List<String>> noLinkKeys = new LinkedHashMap<>();

    private FormHost(FormDefinition definition, FormShowParameter parameter) {
        this.definition = definition;
        this.parameter = parameter;
        this.logStart = HostLogService.size();
        this.model = new FormModel(definition);
        this.view = new ReportView(definition, parameter, model, this::query);
        this.plugin = definition.plugin() == null ? new AbstractReportFormPlugin() { }
                : instantiate(definition.plugin(), AbstractReportFormPlugin.class);
        plugin.setView(view);
        model.setListener(e -> plugin.propertyChanged(e));
    }

    // ---- opening

    public static FormHost open(String formId) {
        return open(formId, null);
    }

    /** Opens the form with these custom params: initialize, registerListener, afterCreateNewData, beforeBindData, afterBindData. */
    public static FormHost open(String formId, Map<String, Object> customParams) {
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return open(p);
    }

    /** Opens the form a FormShowParameter names (e.g. one a plug-in showed); its app defaults to the definition's. */
    public static FormHost open(FormShowParameter parameter) {
        FormDefinition definition = FormDefinition.load(parameter.getFormId());
        if (parameter.getAppId() == null) {
            parameter.setAppId(definition.app());
        }
        FormHost host = new FormHost(definition, parameter);
        AbstractReportFormPlugin p = host.plugin;
        EventObject e = new EventObject(host.view);
        host.step(() -> {
            p.initialize();
            p.registerListener(e);
            p.afterCreateNewData(e);
            p.beforeBindData(e);
            p.afterBindData(e);
        });
        return host;
    }

    // ---- steps

    /** Sets a field's value as the user would (the model converts it and fires propertyChanged). */
    public void set(String key, Object value) {
        step(() -> model.setValue(key, value));
    }

    /**
     * Opens the picker of a basedata/mulbasedata field (or of a filter-grid column named by its
     * fieldName): fires the BeforeF7Select listeners and returns the documents of the field's
     * entity that pass the collected filters, or null when a listener cancelled.
     */
    public List<DynamicObject> f7(String key) {
        lastPicker = null;
        lastPicked = null;
        FormDefinition.Field field = definition.field(key);
        if (field != null && (field.isBasedata() || field.isMulBasedata())) {
            if (field.entity() == null) {
                throw new IllegalStateException("field " + key + " of " + definition.formId() + " has no entity");
            }
            BasedataEdit control = view.getControl(key);
            ListShowParameter picker = ShowFormHelper.createShowListForm(field.entity(), field.isMulBasedata(), 0);
            picker.setAppId(parameter.getAppId());
            lastPicker = picker;
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(control, picker);
            boolean done = step(() -> {
                for (BeforeF7SelectListener l : new ArrayList<>(control.getBeforeF7SelectListeners())) {
                    l.beforeF7Select(evt);
                }
            });
            if (!done || evt.isCancel()) {
                return null;
            }
            List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
            filters.add(picker.getListFilterParameter().getFilter());
            lastPicked = pick(field.entity(), filters);
            return lastPicked;
        }
        for (FormDefinition.Field grid : definition.fields().values()) {
            if (!grid.isFilterGrid()) {
                continue;
            }
            FilterGrid control = view.getControl(grid.key());
            for (Map<String, Object> column : control.getFilterColumns()) {
                if (!key.equals(column.get("fieldName"))) {
                    continue;
                }
                String entity = (String) column.get("entity");
                if (entity == null) {
                    throw new IllegalStateException("filter column " + key + " of " + grid.key() + " has no entity");
                }
                ListShowParameter picker = ShowFormHelper.createShowListForm(entity, true, 0);
                picker.setAppId(parameter.getAppId());
                lastPicker = picker;
                List<QFilter> filters = picker.getListFilterParameter().getQFilters();
                BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(control, key, filters);
                boolean done = step(() -> {
                    for (BeforeFilterF7SelectListener l : new ArrayList<>(control.getBeforeF7SelectListeners())) {
                        l.beforeF7Select(evt);
                    }
                });
                if (!done || evt.isCancel()) {
                    return null;
                }
                lastPicked = pick(entity, new ArrayList<>(filters));
                return lastPicked;
            }
        }
        throw new IllegalArgumentException(definition.formId() + " has no basedata field or filter-grid column " + key);
    }

    /** Clicks a control: its click listeners get an EventObject whose source is the control. */
    public void click(String key) {
        Control control = view.getControl(key);
        step(() -> {
            for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                l.click(new EventObject(control));
            }
        });
    }

    /** Runs an operation: beforeDoOperation, then unless cancelled afterDoOperation. True when it ran. */
    public boolean op(String key) {
        FormOperate operate = new FormOperate(key);
        boolean[] ran = {false};
        step(() -> {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            plugin.beforeDoOperation(before);
            if (!before.isCancel()) {
                ran[0] = true;
                plugin.afterDoOperation(new AfterDoOperationEventArgs(operate));
            }
        });
        return ran[0];
    }

    /**
     * Runs the report query (as the filter panel's search): the rows shown, or null when
     * verifyQuery stopped it or a callback threw a KDBizException. The columns are kept (columns()).
     */
    public DynamicObjectCollection query() {
        DynamicObjectCollection[] out = {null};
        step(() -> out[0] = runQuery());
        return out[0];
    }

    /** Clicks the hyperlink of a cell of the last query's rows (row from 0). */
    public void link(String key, int row) {
        if (rows == null || row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("no row " + row + " in the last query's rows");
        }
        ReportList list = view.getControl(GRID_KEY);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(list, key, row, rows.get(row));
        step(() -> {
            for (HyperLinkClickListener l : new ArrayList<>(list.getHyperClickListeners())) {
                l.hyperLinkClick(evt);
            }
        });
    }

    /**
     * Closes a form this form showed, returning data: the closed callback goes to the plug-in named
     * by the last shown form's CloseCallBack with this action id (else to this form's plug-in).
     */
    public void returnData(String actionId, Object data) {
        AbstractReportFormPlugin target = plugin;
        for (int i = view.getShownForms().size() - 1; i >= 0; i--) {
            CloseCallBack cb = view.getShownForms().get(i).getCloseCallBack();
            if (cb != null && Objects.equals(cb.getActionId(), actionId)) {
                if (cb.getPlugin() instanceof AbstractReportFormPlugin p) {
                    target = p;
                }
                break;
            }
        }
        AbstractReportFormPlugin receiver = target;
        step(() -> receiver.closedCallBack(new ClosedCallBackEvent(view, actionId, data)));
    }

    /** The documents a list form a plug-in showed lists: those of its bill form that pass its filters. */
    public static List<DynamicObject> listed(ListShowParameter list) {
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        return pick(list.getBillFormId(), filters);
    }

    /** The rows a list returns when these documents are picked (bill number from billno, else number). */
    public static ListSelectedRowCollection selectedRows(String entity, Object... pks) {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject doc = entity == null ? null : DataStore.find(entity, pk);
            if (doc != null) {
                row.setBillNo(doc.getString(doc.values().containsKey("billno") ? "billno" : "number"));
            }
            out.add(row);
        }
        return out;
    }

    // ---- what the form shows

    public String formId() {
        return definition.formId();
    }

    public FormDefinition definition() {
        return definition;
    }

    public FormShowParameter formShowParameter() {
        return parameter;
    }

    public AbstractReportFormPlugin plugin() {
        return plugin;
    }

    public ReportView view() {
        return view;
    }

    public IDataModel model() {
        return model;
    }

    /** The model's value of a field. */
    public Object value(String key) {
        return model.getValue(key);
    }

    /** The values of the definition's fields, in definition order. */
    public Map<String, Object> values() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (FormDefinition.Field f : definition.fields().values()) {
            if (!f.isFilterGrid()) {
                out.put(f.key(), model.getValue(f.key()));
            }
        }
        return out;
    }

    /** All notifications shown so far, in order. */
    public List<Notice> notices() {
        return new ArrayList<>(view.getNotices());
    }

    public List<String> tips() {
        return texts("tip");
    }

    public List<String> errors() {
        return texts("error");
    }

    private List<String> texts(String kind) {
        List<String> out = new ArrayList<>();
        view.getNotices().stream().filter(n -> n.kind().equals(kind)).forEach(n -> out.add(n.text()));
        return out;
    }

    public boolean isVisible(String key) {
        return view.isVisible(key);
    }

    public boolean isEnabled(String key) {
        return view.isEnabled(key);
    }

    public boolean isMustInput(String key) {
        return view.isMustInput(key);
    }

    /** The keys of the updateView calls in order ("" for updateView()). */
    public List<String> updatedViews() {
        return new ArrayList<>(view.getUpdatedViews());
    }

    /** The forms shown (with their custom params and close callbacks), in order. */
    public List<FormShowParameter> shownForms() {
        return new ArrayList<>(view.getShownForms());
    }

    /** The page cache's values. */
    public Map<String, String> pageCache() {
        return view.getPageCacheValues().values();
    }

    /** The last picker's parameter (null when the last f7 was not a picker). */
    public ListShowParameter lastPicker() {
        return lastPicker;
    }

    /** The last picker's list (null when cancelled). */
    public List<DynamicObject> lastPicked() {
        return lastPicked;
    }

    /** The param of the last query (its filter and custom params). */
    public ReportQueryParam lastQueryParam() {
        return lastQueryParam;
    }

    /** The filter text of the last query after formatDisplayFilterField. */
    public String filterText() {
        return filterText;
    }

    /** The last query's columns, as afterCreateColumn left them. */
    public List<AbstractReportColumn> columns() {
        return columns;
    }

    /** The last query's ReportColumns, groups flattened, in order. */
    public List<ReportColumn> leafColumns() {
        List<ReportColumn> out = new ArrayList<>();
        flatten(columns, out);
        return out;
    }

    public ReportColumn column(String key) {
        return leafColumns().stream().filter(c -> key.equals(c.getFieldKey())).findFirst().orElse(null);
    }

    /** The last query's rows (null before the first query ran through). */
    public DynamicObjectCollection rows() {
        return rows;
    }

    /** The keys packageData marked as having no link in a row of the last query. */
    public List<String> noLinkKeys(int row) {
        return noLinkKeys.getOrDefault(row, new ArrayList<>());
    }

    /** The log entries written since this form was opened. */
    public List<Map<String, Object>> logEntries() {
        List<Map<String, Object>> all = HostLogService.entries();
        return new ArrayList<>(all.subList(Math.min(logStart, all.size()), all.size()));
    }

    // ---- inside

    /** Runs a step; a KDBizException becomes an error notification. False when it was stopped so. */
    private boolean step(Runnable r) {
        try {
            r.run();
            return true;
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            return false;
        }
    }

    private static <T> T instantiate(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("cannot create " + className + " as " + type.getSimpleName(), e);
        }
    }

    private static List<DynamicObject> pick(String entity, List<QFilter> filters) {
        QFilter[] array = filters.stream().filter(Objects::nonNull).toArray(QFilter[]::new);
        List<DynamicObject> out = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, "id", array)) {
            Object id = r.get("id");
            if (seen.add(Expr.normalize(id))) {
                DynamicObject doc = DataStore.find(entity, id);
                if (doc != null) {
                    out.add(doc);
                }
            }
        }
        return out;
    }

    private interface Call<T> {
        T call() throws Throwable;
    }

    private static <T> T call(Call<T> c) {
        try {
            return c.call();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private DynamicObjectCollection runQuery() {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        for (FormDefinition.Field f : definition.fields().values()) {
            if (!f.isFilterGrid()) {
                filter.addFilterItem(f.key(), filterValue(f), "=");
            }
        }
        param.setFilter(filter);
        plugin.setQueryParam(param);
        lastQueryParam = param;

        FormatShowFilterEvent format = new FormatShowFilterEvent(view, describeFilter());
        plugin.formatDisplayFilterField(format);
        filterText = format.getFormatedFilterString();
        if (!plugin.verifyQuery(param)) {
            return null;
        }

        DataSet data = null;
        List<DynamicObject> docRows = null;
        List<AbstractReportColumn> cols;
        if (definition.query() != null) {
            AbstractReportListDataPlugin query = instantiate(definition.query(), AbstractReportListDataPlugin.class);
            query.setQueryParam(param);
            data = call(() -> query.query(param, null));
            List<AbstractReportColumn> base = baseColumns(data == null ? null : data.getRowMeta().getFieldNames());
            cols = call(() -> query.getColumns(base));
        } else if (definition.reportConf() != null) {
            ReportConfQuery.Result result = reportConf(param);
            data = result.data();
            cols = result.columns() != null ? result.columns()
                    : baseColumns(data == null ? null : data.getRowMeta().getFieldNames());
        } else if (definition.rows() != null) {
            docRows = new ArrayList<>();
            Set<String> keys = new java.util.LinkedHashSet<>();
            for (Map<String, Object> doc : DataStore.docs(definition.rows())) {
                docRows.add(new DynamicObject(doc));
                keys.addAll(doc.keySet());
            }
            cols = baseColumns(keys.toArray(new String[0]));
        } else {
            throw new IllegalStateException(definition.formId() + " has no \"query\", \"reportConf\" or \"rows\"");
        }

        CreateColumnEvent created = new CreateColumnEvent(view, new ArrayList<>(cols == null ? List.of() : cols));
        plugin.afterCreateColumn(created);
        columns = created.getColumns();
        List<ReportColumn> leaves = leafColumns();

        DynamicObjectCollection result = new DynamicObjectCollection();
        if (data != null) {
            String[] names = data.getRowMeta().getFieldNames();
            for (Row r : data) {
                DynamicObject o = new DynamicObject();
                for (String n : names) {
                    o.set(n, r.get(n));
                }
                result.add(o);
            }
        } else if (docRows != null) {
            result.addAll(docRows);
        }
        for (DynamicObject o : result) {
            for (ReportColumn c : leaves) {
                if (c.getFieldKey() != null && !o.values().containsKey(c.getFieldKey())) {
                    o.set(c.getFieldKey(), null);
                }
            }
            for (FormDefinition.Column c : definition.columns()) {
                if (c.isBasedata()) {
                    o.set(c.key(), basedataCell(c.entity(), o.values().get(c.key())));
                }
            }
        }

        plugin.processRowData(GRID_KEY, result, param);
        noLinkKeys.clear();
        for (int i = 0; i < result.size(); i++) {
            List<String> noLink = new ArrayList<>();
            noLinkKeys.put(i, noLink);
            for (ReportColumn c : leaves) {
                plugin.packageData(new PackageDataEvent(c, result.get(i), noLink));
            }
        }
        rows = result;
        plugin.afterQuery(param);
        return result;
    }

    /** The definition's columns (those with a "group" in a ReportColumnGroup of that key), else one per result field. */
    private List<AbstractReportColumn> baseColumns(String[] fieldNames) {
        List<AbstractReportColumn> out = new ArrayList<>();
        if (!definition.columns().isEmpty()) {
            Map<String, ReportColumnGroup> groups = new LinkedHashMap<>();
            for (FormDefinition.Column c : definition.columns()) {
                String g = definition.group(c.key());
                if (g != null && !groups.containsKey(g)) {
                    ReportColumnGroup group = new ReportColumnGroup();
                    group.setFieldKey(g);
                    group.setCaption(new LocaleString(g));
                    groups.put(g, group);
                    out.add(group);
                }
                (g == null ? out : groups.get(g).getChildren()).add(column(c.key(), c.type(), c.caption(), c.hide()));
            }
        } else if (fieldNames != null) {
            for (String n : fieldNames) {
                out.add(column(n, null, null, false));
            }
        }
        return out;
    }

    private static ReportColumn column(String key, String type, String caption, boolean hide) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(key);
        c.setFieldType(type == null ? "text" : type);
        c.setCaption(new LocaleString(caption == null ? key : caption));
        c.setHide(hide);
        return c;
    }

    private static void flatten(List<AbstractReportColumn> cols, List<ReportColumn> out) {
        if (cols == null) {
            return;
        }
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumn rc) {
                out.add(rc);
            } else if (c instanceof ReportColumnGroup g) {
                flatten(g.getChildren(), out);
            }
        }
    }

    /** A basedata cell: the document with that id; {id} when the store lacks it; null for null or 0. */
    private static DynamicObject basedataCell(String entity, Object v) {
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number n && n.longValue() == 0L) {
            return null;
        }
        DynamicObject found = DataStore.find(entity, v);
        if (found == null) {
            found = new DynamicObject();
            found.set("id", v);
        }
        return found;
    }

    /** The FilterInfo value of a field: basedata object or null, a collection of basedata objects or null, else as is. */
    private Object filterValue(FormDefinition.Field f) {
        Object v = model.getValue(f.key());
        if (f.isMulBasedata()) {
            if (!(v instanceof DynamicObjectCollection c) || c.isEmpty()) {
                return null;
            }
            DynamicObjectCollection out = new DynamicObjectCollection();
            for (DynamicObject row : c) {
                DynamicObject b = row.getDynamicObject("fbasedataid");
                if (b != null) {
                    out.add(b);
                }
            }
            return out.isEmpty() ? null : out;
        }
        return v;
    }

    private String describeFilter() {
        List<String> parts = new ArrayList<>();
        for (FormDefinition.Field f : definition.fields().values()) {
            Object v = f.isFilterGrid() ? null : model.getValue(f.key());
            String text = Display.value(v);
            if (v != null && !text.isEmpty()) {
                Object caption = definition.json().getJSONObject("fields").getJSONObject(f.key()).get("caption");
                parts.add(caption == null ? f.key() + ": " + text : caption + "：" + text);
            }
        }
        return String.join("; ", parts);
    }

    private ReportConfQuery.Result reportConf(ReportQueryParam param) {
        try {
            Class<?> handle = Class.forName("kd.bplat.scmc.report.core.ReportDataHandle");
            if (ReportConfQuery.class.isAssignableFrom(handle)) {
                ReportConfQuery q = instantiate(handle.getName(), ReportConfQuery.class);
                return call(() -> q.query(definition, param));
            }
        } catch (ClassNotFoundException e) {
            // reported below
        }
        throw new UnsupportedOperationException(definition.formId() + ": \"reportConf\" forms need"
                + " kd.bplat.scmc.report.core.ReportDataHandle implementing kd.bos.host.ReportConfQuery");
    }
}
