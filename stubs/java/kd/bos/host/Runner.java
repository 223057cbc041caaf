// Stand-in host: the command-line runner that opens a report form on a data file and runs steps.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;

/**
 * {@code --data FILE --form FORMID [--param key=value]... [step]...}; steps: {@code set key=value},
 * {@code f7 key}, {@code click key}, {@code op key}, {@code query}, {@code link key row},
 * {@code return actionId JSON}. After opening and after each step it prints what the form shows.
 */
public final class Runner {
    private final FormHost host;
    private Map<String, String> lastValues = new LinkedHashMap<>();
    private Map<String, Boolean> lastVisible = new LinkedHashMap<>();
    private Map<String, Boolean> lastEnabled = new LinkedHashMap<>();
    private Map<String, Boolean> lastRequired = new LinkedHashMap<>();
    private final Map<String, String> lastGrids = new LinkedHashMap<>();
    private int notices;
    private int forms;
    private int logs;

    private Runner(FormHost host) {
        this.host = host;
    }

    public static void main(String[] args) {
        String data = null;
        String form = null;
        Map<String, Object> params = new LinkedHashMap<>();
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data" -> data = args[++i];
                case "--form" -> form = args[++i];
                case "--param" -> {
                    String[] kv = args[++i].split("=", 2);
                    params.put(kv[0], paramValue(kv.length > 1 ? kv[1] : ""));
                }
                default -> steps.add(args[i]);
            }
        }
        if (data == null || form == null) {
            System.err.println("usage: Runner --data FILE --form FORMID [--param key=value]... [set key=value | f7 key"
                    + " | click key | op key | query | link key row | return actionId JSON]...");
            System.exit(2);
        }
        DataStore.load(data);
        System.out.println("== open " + form + (params.isEmpty() ? "" : " " + params));
        Runner runner = new Runner(FormHost.open(form, params));
        runner.report(true);
        if (runner.host.rows() != null) {
            runner.printGrid();
        }
        runner.reportLog();
        int i = 0;
        try {
            while (i < steps.size()) {
                String step = steps.get(i++);
                switch (step) {
                    case "set" -> {
                        String[] kv = steps.get(i++).split("=", 2);
                        System.out.println("== set " + kv[0] + "=" + (kv.length > 1 ? kv[1] : ""));
                        runner.host.set(kv[0], runner.setValue(kv[0], kv.length > 1 ? kv[1] : ""));
                        runner.report(false);
                        runner.reportLog();
                    }
                    case "f7" -> {
                        String key = steps.get(i++);
                        System.out.println("== f7 " + key);
                        List<DynamicObject> picked = runner.host.f7(key);
                        runner.report(false);
                        runner.printPicker(picked);
                        runner.reportLog();
                    }
                    case "click" -> {
                        String key = steps.get(i++);
                        System.out.println("== click " + key);
                        runner.host.click(key);
                        runner.report(false);
                        runner.reportLog();
                    }
                    case "op" -> {
                        String key = steps.get(i++);
                        System.out.println("== op " + key);
                        boolean ran = runner.host.op(key);
                        runner.report(false);
                        if (!ran) {
                            System.out.println("  cancelled");
                        }
                        runner.reportLog();
                    }
                    case "query" -> {
                        System.out.println("== query");
                        boolean ran = runner.host.query() != null;
                        runner.report(false);
                        if (!ran) {
                            System.out.println("  stopped");
                        } else {
                            runner.printGrid();
                            runner.host.lastQueryParam().getCustomParam().forEach((k, v) ->
                                    System.out.println("  custom param: " + k + " = " + JSON.toJSONString(v)));
                        }
                        runner.reportLog();
                    }
                    case "link" -> {
                        String key = steps.get(i++);
                        int row = Integer.parseInt(steps.get(i++));
                        System.out.println("== link " + key + " " + row);
                        runner.host.link(key, row);
                        runner.report(false);
                        runner.reportLog();
                    }
                    case "return" -> {
                        String actionId = steps.get(i++);
                        String json = steps.get(i++);
                        System.out.println("== return " + actionId + " " + json);
                        runner.host.returnData(actionId, runner.returnValue(actionId, json));
                        runner.report(false);
                        runner.reportLog();
                    }
                    default -> throw new IllegalArgumentException("unknown step: " + step);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("  failed: " + e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** A --param value: digits -> Long, true/false -> Boolean, [a,b] of digits -> List<Long>, else the text. */
    static Object paramValue(String s) {
        String t = s.trim();
        if (t.matches("-?\\d+")) {
            return Long.parseLong(t);
        }
        if (t.equals("true") || t.equals("false")) {
            return Boolean.parseBoolean(t);
        }
        if (t.matches("\\[\\s*(-?\\d+\\s*(,\\s*-?\\d+\\s*)*)?]")) {
            List<Long> ids = new ArrayList<>();
            String inner = t.substring(1, t.length() - 1).trim();
            if (!inner.isEmpty()) {
                Arrays.stream(inner.split(",")).forEach(x -> ids.add(Long.parseLong(x.trim())));
            }
            return ids;
        }
        return s;
    }

    /** A set value by the field's type: an id, a comma list of ids, true/false, a number, a date, text. */
    private Object setValue(String key, String text) {
        FormDefinition.Field f = host.definition().field(key);
        String t = text.trim();
        String type = f == null ? "" : String.valueOf(f.type());
        if (t.isEmpty() || t.equals("null")) {
            return null;
        }
        switch (type) {
            case "basedata":
                return t.matches("-?\\d+") ? Long.parseLong(t) : t;
            case "mulbasedata": {
                List<Object> ids = new ArrayList<>();
                for (String x : t.split(",")) {
                    if (!x.isBlank()) {
                        ids.add(x.trim().matches("-?\\d+") ? Long.parseLong(x.trim()) : x.trim());
                    }
                }
                return ids.toArray();
            }
            case "boolean":
                return Boolean.parseBoolean(t);
            case "number":
                return new BigDecimal(t);
            case "integer":
                return Integer.valueOf(t);
            case "date":
                return DataStore.parseDate(t);
            case "text":
            case "combo":
                return text;
            default:
                return paramValue(text);
        }
    }

    /**
     * A return value: a JSON array -> the rows picked in a list (ids, or objects with "id" and
     * "billno"; bill numbers read from the list's bill form), a JSON object -> a Map, else the text.
     */
    private Object returnValue(String actionId, String json) {
        String t = json.trim();
        if (t.startsWith("[")) {
            String entity = null;
            for (FormShowParameter p : host.shownForms()) {
                if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                    entity = p instanceof ListShowParameter l && l.getBillFormId() != null ? l.getBillFormId() : p.getFormId();
                }
            }
            JSONArray array = JSON.parseArray(t);
            List<Object> pks = new ArrayList<>();
            Map<Integer, String> billNos = new LinkedHashMap<>();
            for (int i = 0; i < array.size(); i++) {
                Object o = array.get(i);
                if (o instanceof JSONObject j) {
                    pks.add(paramValue(String.valueOf(j.get("id"))));
                    if (j.get("billno") != null) {
                        billNos.put(i, j.getString("billno"));
                    }
                } else {
                    pks.add(paramValue(String.valueOf(o)));
                }
            }
            var rows = FormHost.selectedRows(entity, pks.toArray());
            billNos.forEach((i, no) -> rows.get(i).setBillNo(no));
            return rows;
        }
        if (t.startsWith("{")) {
            return new LinkedHashMap<>(JSON.parseObject(t, Feature.OrderedField));
        }
        return json;
    }

    /**
     * Prints the changes since the last report (everything on opening): notifications, values,
     * visibility, enablement, forms shown.
     */
    private void report(boolean opening) {
        List<Notice> ns = host.notices();
        for (Notice n : ns.subList(notices, ns.size())) {
            System.out.println("  " + n);
        }
        notices = ns.size();

        Map<String, String> values = new LinkedHashMap<>();
        host.values().forEach((k, v) -> values.put(k, Display.value(v)));
        values.forEach((k, v) -> {
            if (opening ? !v.isEmpty() : !v.equals(lastValues.get(k))) {
                System.out.println("  " + (opening ? "value: " : "changed: ") + k + " = " + (v.isEmpty() ? "(empty)" : v));
            }
        });
        lastValues = values;

        Map<String, Boolean> visible = new LinkedHashMap<>(host.view().getVisibility());
        visible.forEach((k, v) -> {
            if (!v.equals(lastVisible.get(k))) {
                System.out.println("  visible: " + k + " = " + v);
            }
        });
        lastVisible = visible;
        Map<String, Boolean> enabled = new LinkedHashMap<>(host.view().getEnablement());
        enabled.forEach((k, v) -> {
            if (!v.equals(lastEnabled.get(k))) {
                System.out.println("  enabled: " + k + " = " + v);
            }
        });
        lastEnabled = enabled;
        Map<String, Boolean> required = new LinkedHashMap<>();
        host.view().getControls().keySet().forEach(k -> required.put(k, host.isMustInput(k)));
        required.forEach((k, v) -> {
            if (!v.equals(lastRequired.getOrDefault(k, false))) {
                System.out.println("  required: " + k + " = " + v);
            }
        });
        lastRequired = required;

        for (FormDefinition.Field f : host.definition().fields().values()) {
            if (f.isFilterGrid()) {
                List<String> names = new ArrayList<>();
                ((FilterGrid) host.view().getControl(f.key())).getFilterColumns().forEach(c -> names.add(String.valueOf(c.get("fieldName"))));
                if (!String.join(", ", names).equals(lastGrids.put(f.key(), String.join(", ", names)))) {
                    System.out.println("  filter columns: " + f.key() + " = " + String.join(", ", names));
                }
            }
        }

        List<FormShowParameter> shown = host.shownForms();
        for (FormShowParameter p : shown.subList(forms, shown.size())) {
            StringBuilder s = new StringBuilder("  form shown: " + p.getFormId());
            if (p instanceof ListShowParameter l && l.getBillFormId() != null) {
                s.append(" list of ").append(l.getBillFormId()).append(l.isMultiSelect() ? " (multi)" : "");
            }
            if (p.getOpenStyle().getShowType() != null) {
                s.append(" ").append(p.getOpenStyle().getShowType());
            }
            if (p.getCloseCallBack() != null) {
                s.append(" callback=").append(p.getCloseCallBack().getActionId());
            }
            if (!p.getCustomParams().isEmpty()) {
                s.append(" params=").append(p.getCustomParams());
            }
            if (p instanceof ReportShowParameter r && r.getQueryParam() != null) {
                s.append(" filter=").append(r.getQueryParam().getFilter().getFilterItems());
            }
            System.out.println(s);
            if (p instanceof ListShowParameter l && l.getBillFormId() != null) {
                FormHost.listed(l).forEach(d -> System.out.println("    " + Display.value(d)));
            }
        }
        forms = shown.size();

    }

    /** Prints the log entries written since the last call. */
    private void reportLog() {
        List<Map<String, Object>> entries = host.logEntries();
        for (Map<String, Object> e : entries.subList(logs, entries.size())) {
            System.out.println("  log: " + e);
        }
        logs = entries.size();
    }

    private void printPicker(List<DynamicObject> picked) {
        if (picked == null) {
            System.out.println("  picker cancelled");
            return;
        }
        String entity = host.lastPicker() == null ? "" : host.lastPicker().getBillFormId();
        if (host.lastPicker() != null && !host.lastPicker().getCustomParams().isEmpty()) {
            System.out.println("  picker params: " + host.lastPicker().getCustomParams());
        }
        System.out.println("  picker " + entity + " (" + picked.size() + "):");
        for (DynamicObject d : picked) {
            System.out.println("    " + Display.value(d));
        }
    }

    /** A column's caption as ' "caption"' when it is not the field key, else "". */
    private static String caption(AbstractReportColumn c) {
        String text = c.getCaption() == null ? null : c.getCaption().getLocaleValue();
        return text == null || text.equals(c.getFieldKey()) ? "" : " \"" + text + "\"";
    }

    private void printGrid() {
        System.out.println("  filter: " + host.filterText());
        List<ReportColumn> cols = host.leafColumns();
        List<String> head = new ArrayList<>();
        cols.forEach(c -> head.add(c.getFieldKey() + caption(c) + (c.isHide() ? " (hidden)" : "") + (c.isHyperlink() ? " (link)" : "")));
        // the currency fields the amount columns name, shown after the columns
        List<String> currencies = new ArrayList<>();
        cols.forEach(c -> {
            String f = c.getCurrencyField();
            if (f != null && !currencies.contains(f) && cols.stream().noneMatch(x -> f.equals(x.getFieldKey()))) {
                currencies.add(f);
                head.add(f + " (currency)");
            }
        });
        System.out.println("  columns: " + String.join(" | ", head));
        for (AbstractReportColumn c : host.columns()) {
            if (c instanceof ReportColumnGroup g) {
                System.out.println("  group " + g.getFieldKey() + " \"" + g.getCaption() + "\": " + g.getChildren());
            }
        }
        System.out.println("  rows (" + host.rows().size() + "):");
        for (int i = 0; i < host.rows().size(); i++) {
            DynamicObject row = host.rows().get(i);
            List<String> cells = new ArrayList<>();
            cols.forEach(c -> cells.add(Display.cell(row.get(c.getFieldKey()))));
            currencies.forEach(f -> cells.add(Display.cell(row.get(f))));
            // the cells packageData took the link from: "(no link)" when it took every column's
            List<String> noLink = host.noLinkKeys(i);
            String mark = noLink.isEmpty() ? "" : cols.stream().allMatch(c -> noLink.contains(c.getFieldKey()))
                    ? "  (no link)" : "  (no link: " + String.join(", ", noLink) + ")";
            System.out.println("    " + String.join(" | ", cells) + mark);
        }
    }
}
