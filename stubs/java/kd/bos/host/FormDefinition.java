// Stand-in host: a form definition, read from forms/<formId>.json on the classpath (the program's metadata).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * {"plugin": class, "query": class | "reportConf": {...} | "rows": entity, "app": "aca",
 * "fields": {key: {"type": "basedata"|"mulbasedata"|"boolean"|"text"|"date"|"number"|"integer"|"combo"|"filtergrid",
 * "entity": ..., "default": ..., "columns": [...] (filtergrid)}}, "columns": [{"key": ..., "type": ...,
 * "entity": ..., "caption": ..., "hide": ..., "group": ...}]}.
 */
public final class FormDefinition {

    /** A field of the filter form; a "filtergrid" field is a FilterGrid control with filter columns and no value. */
    public record Field(String key, String type, String entity, Object defaultValue, List<Map<String, Object>> columns) {
        public boolean isBasedata() {
            return "basedata".equals(type);
        }

        public boolean isMulBasedata() {
            return "mulbasedata".equals(type);
        }

        public boolean isFilterGrid() {
            return "filtergrid".equals(type);
        }
    }

    /** A report column; "basedata" columns hold DynamicObjects of entity. */
    public record Column(String key, String type, String entity, String caption, boolean hide) {
        public boolean isBasedata() {
            return "basedata".equals(type) && entity != null;
        }
    }

    private final String formId;
    private final JSONObject json;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final List<Column> columns = new ArrayList<>();
    private final Map<String, String> groups = new LinkedHashMap<>();

    private FormDefinition(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
        JSONObject f = json.getJSONObject("fields");
        if (f != null) {
            for (String key : f.keySet()) {
                JSONObject d = f.getJSONObject(key);
                List<Map<String, Object>> cols = new ArrayList<>();
                JSONArray a = d.getJSONArray("columns");
                if (a != null) {
                    for (int i = 0; i < a.size(); i++) {
                        cols.add(new LinkedHashMap<>(a.getJSONObject(i)));
                    }
                }
                fields.put(key, new Field(key, d.getString("type"), d.getString("entity"), d.get("default"), cols));
            }
        }
        JSONArray c = json.getJSONArray("columns");
        if (c != null) {
            for (int i = 0; i < c.size(); i++) {
                Object o = c.get(i);
                if (o instanceof String s) {
                    columns.add(new Column(s, null, null, null, false));
                } else {
                    JSONObject d = (JSONObject) o;
                    columns.add(new Column(d.getString("key"), d.getString("type"), d.getString("entity"),
                            d.getString("caption"), Boolean.TRUE.equals(d.getBoolean("hide"))));
                    if (d.getString("group") != null) {
                        groups.put(d.getString("key"), d.getString("group"));
                    }
                }
            }
        }
    }

    /** Reads forms/<formId>.json from the classpath. */
    public static FormDefinition load(String formId) {
        String path = "forms/" + formId + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FormDefinition.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no form definition " + path + " on the classpath");
            }
            return parse(formId, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    public static FormDefinition parse(String formId, String text) {
        return new FormDefinition(formId, JSON.parseObject(text, Feature.OrderedField));
    }

    public String formId() {
        return formId;
    }

    public String plugin() {
        return json.getString("plugin");
    }

    public String query() {
        return json.getString("query");
    }

    public String rows() {
        return json.getString("rows");
    }

    public String app() {
        return json.getString("app");
    }

    /** The "reportConf" object as written, or null. */
    public Map<String, Object> reportConf() {
        return json.getJSONObject("reportConf");
    }

    /** The whole definition as read. */
    public JSONObject json() {
        return json;
    }

    public Map<String, Field> fields() {
        return Collections.unmodifiableMap(fields);
    }

    public Field field(String key) {
        return fields.get(key);
    }

    public List<Column> columns() {
        return Collections.unmodifiableList(columns);
    }

    /** The key of the column group a column sits in ("group"), or null. */
    public String group(String key) {
        return groups.get(key);
    }

    public Column column(String key) {
        return columns.stream().filter(c -> c.key().equals(key)).findFirst().orElse(null);
    }
}
