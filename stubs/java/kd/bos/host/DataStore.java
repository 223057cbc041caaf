// Stand-in for the platform's database: the data file, the in-memory store and the query core behind the readers.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.Expr;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    /** The result of a query: column names (the select aliases) and the rows in order. */
    public record Table(String[] names, List<Object[]> rows) {
    }

    private static volatile Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();

    private DataStore() {
    }

    /** Reads the data file (UTF-8 JSON) and replaces the store with it. */
    public static void load(String path) {
        try {
            String text = Files.readString(Path.of(path), StandardCharsets.UTF_8);
            load(JSON.parseObject(text, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data file " + path, e);
        }
    }

    /** Replaces the store with the given data: entity name -> array of documents, plus "context". */
    public static void load(JSONObject json) {
        Map<String, List<Map<String, Object>>> loaded = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if ("context".equals(e.getKey()) && e.getValue() instanceof Map<?, ?> ctx) {
                Object user = ctx.get("userId");
                Object org = ctx.get("orgId");
                RequestContext cur = RequestContext.get();
                RequestContext.set(user == null ? cur.getUserId() : String.valueOf(user),
                        org == null ? cur.getOrgId()
                                : org instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(org).trim()));
            } else if (e.getValue() instanceof JSONArray arr) {
                List<Map<String, Object>> docs = new ArrayList<>();
                for (Object o : arr) {
                    if (o instanceof JSONObject doc) {
                        docs.add(convertObject(doc));
                    }
                }
                loaded.put(e.getKey(), docs);
            }
        }
        data = loaded;
    }

    private static Map<String, Object> convertObject(Map<?, ?> obj) {
        Map<String, Object> m = new LinkedHashMap<>();
        obj.forEach((k, v) -> m.put(String.valueOf(k), convert(v)));
        return m;
    }

    private static Object convert(Object v) {
        if (v instanceof Map<?, ?> m) {
            return convertObject(m);
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(x -> out.add(convert(x)));
            return out;
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte
                || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        if (v instanceof String s) {
            Date d = parseDate(s);
            return d == null ? s : d;
        }
        return v;
    }

    /** A string yyyy-MM-dd or yyyy-MM-dd HH:mm:ss as a Date; null for any other text. */
    public static Date parseDate(String s) {
        String pattern;
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            pattern = "yyyy-MM-dd";
        } else if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The documents of an entity (an empty list for an unknown entity). */
    public static List<Map<String, Object>> docs(String entity) {
        return data.getOrDefault(entity, List.of());
    }

    /** The document of the entity whose id equals id by value, as a DynamicObject, or null. */
    public static DynamicObject find(String entity, Object id) {
        Object key = id instanceof DynamicObject d ? d.getPkValue() : id;
        if (key == null) {
            return null;
        }
        for (Map<String, Object> doc : docs(entity)) {
            if (Expr.same(doc.get("id"), key)) {
                return new DynamicObject(doc);
            }
        }
        return null;
    }

    /**
     * Reads a path from named values: the key as written; else, at a dot, the rest from a nested
     * object (DynamicObject or map) or from the first row of an entry collection stored under the
     * head; else {@code x.id} as {@code x}; else null.
     */
    public static Object read(Map<String, Object> values, String path) {
        if (values == null || path == null) {
            return null;
        }
        if (values.containsKey(path)) {
            return values.get(path);
        }
        for (int i = path.indexOf('.'); i > 0; i = path.indexOf('.', i + 1)) {
            Object head = values.get(path.substring(0, i));
            String rest = path.substring(i + 1);
            if (head instanceof DynamicObject d) {
                return read(d.values(), rest);
            }
            if (head instanceof Map<?, ?> m) {
                return read(asMap(m), rest);
            }
            if (head instanceof List<?> l && isRowList(l)) {
                return l.isEmpty() ? null : read(rowValues(l.get(0)), rest);
            }
        }
        if (path.endsWith(".id")) {
            return read(values, path.substring(0, path.length() - 3));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    private static Map<String, Object> rowValues(Object row) {
        return row instanceof DynamicObject d ? d.values() : asMap((Map<?, ?>) row);
    }

    private static boolean isRowList(List<?> l) {
        return l.stream().allMatch(x -> x instanceof Map || x instanceof DynamicObject);
    }

    /** The entry collections of an entity: keys holding an array of objects (or an empty array). */
    private static Set<String> entryNames(List<Map<String, Object>> docs) {
        Set<String> rows = new LinkedHashSet<>();
        Set<String> scalars = new LinkedHashSet<>();
        for (Map<String, Object> doc : docs) {
            doc.forEach((k, v) -> {
                if (v instanceof List<?> l) {
                    (isRowList(l) ? rows : scalars).add(k);
                }
            });
        }
        rows.removeAll(scalars);
        return rows;
    }

    /**
     * The query core: the rows of an entity for a select list ({@code expr [as] alias}, comma
     * separated), filters (null array and null elements allowed) and an order-by list
     * ({@code path [asc|desc]}). Paths touching an entry collection give one row per entry element,
     * and per element of a nested collection they pass through (the parent once when it is empty).
     */
    public static Table query(String entity, String select, QFilter[] filters, String orderBy) {
        List<Expr.Item> items = select == null || select.isBlank() ? List.of() : Expr.parseList(select);
        List<QFilter> fs = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    fs.add(f);
                }
            }
        }
        List<Expr> orderExprs = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        if (orderBy != null) {
            for (String term : orderBy.split(",")) {
                String t = term.trim();
                if (t.isEmpty()) {
                    continue;
                }
                String lower = t.toLowerCase();
                boolean d = lower.endsWith(" desc");
                if (d || lower.endsWith(" asc")) {
                    t = t.substring(0, t.lastIndexOf(' ')).trim();
                }
                orderExprs.add(Expr.parse(t));
                desc.add(d);
            }
        }

        Set<String> paths = new LinkedHashSet<>();
        items.forEach(it -> paths.addAll(it.expr().names()));
        fs.forEach(f -> paths.addAll(f.paths()));
        orderExprs.forEach(e -> paths.addAll(e.names()));
        List<Map<String, Object>> docs = docs(entity);
        List<String> touched = new ArrayList<>();
        touch("", docs, paths, touched);

        List<Function<String, Object>> readers = new ArrayList<>();
        for (Map<String, Object> doc : docs) {
            expand(doc, touched, 0, new LinkedHashMap<>(), readers, fs);
        }
        if (!orderExprs.isEmpty()) {
            Comparator<Function<String, Object>> cmp = (a, b) -> {
                for (int i = 0; i < orderExprs.size(); i++) {
                    int c = Expr.compare(orderExprs.get(i).eval(a), orderExprs.get(i).eval(b));
                    if (c != 0) {
                        return desc.get(i) ? -c : c;
                    }
                }
                return 0;
            };
            readers.sort(cmp);
        }
        String[] names = items.stream().map(Expr.Item::alias).toArray(String[]::new);
        List<Object[]> rows = new ArrayList<>();
        for (Function<String, Object> r : readers) {
            Object[] row = new Object[items.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = items.get(i).expr().eval(r);
            }
            rows.add(row);
        }
        return new Table(names, rows);
    }

    /** Adds the collections (prefix + name) under the rows that a path passes through, each before its nested ones. */
    private static void touch(String prefix, List<Map<String, Object>> rows, Set<String> paths, List<String> touched) {
        for (String entry : entryNames(rows)) {
            String name = prefix + entry;
            if (paths.stream().anyMatch(p -> p.startsWith(name + "."))) {
                touched.add(name);
                List<Map<String, Object>> elements = new ArrayList<>();
                rows.forEach(r -> {
                    if (r.get(entry) instanceof Collection<?> l) {
                        l.forEach(x -> elements.add(rowValues(x)));
                    }
                });
                touch(name + ".", elements, paths, touched);
            }
        }
    }

    /**
     * One row per combination of the touched collections' elements (a nested one empty: its parent's
     * row once); keeps the rows all filters accept.
     */
    private static void expand(Map<String, Object> doc, List<String> touched, int i, Map<String, Map<String, Object>> chosen,
                               List<Function<String, Object>> out, List<QFilter> filters) {
        if (i == touched.size()) {
            Map<String, Map<String, Object>> rowEntries = new LinkedHashMap<>(chosen);
            Function<String, Object> reader = path -> {
                String at = null;
                for (String c : rowEntries.keySet()) {
                    if (path.startsWith(c + ".")) {
                        at = c;
                    }
                }
                if (at != null && !doc.containsKey(path)) {
                    return read(rowEntries.get(at), path.substring(at.length() + 1));
                }
                return read(doc, path);
            };
            for (QFilter f : filters) {
                if (!f.test(reader)) {
                    return;
                }
            }
            out.add(reader);
            return;
        }
        String entry = touched.get(i);
        int dot = entry.lastIndexOf('.');
        Map<String, Object> parent = dot < 0 ? doc : chosen.get(entry.substring(0, dot));
        if (parent != null && parent.get(entry.substring(dot + 1)) instanceof Collection<?> elements && !elements.isEmpty()) {
            for (Object element : elements) {
                chosen.put(entry, rowValues(element));
                expand(doc, touched, i + 1, chosen, out, filters);
            }
            chosen.remove(entry);
        } else if (dot > 0) {
            expand(doc, touched, i + 1, chosen, out, filters);
        }
    }
}
