// Stand-in for the platform's DataSet implementation: an in-memory DataSet (RowMeta, rows and a cursor).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    /** A data set over the given rows (the list is copied, the row arrays are shared and never changed). */
    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    /** The rows not yet consumed (a view; rows are never changed in place). */
    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet m) {
            return m.rest();
        }
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Row r : ds.copy()) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public void close() {
        rows.clear();
        pos = 0;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rest());
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        check(e, meta, null);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Boolean.TRUE.equals(e.eval(resolver(meta, r)))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String exprs) {
        return project(Expr.parseList(exprs), false);
    }

    @Override
    public DataSet select(String[] exprs) {
        return project(items(exprs), false);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        if (exprs.length != aliases.length) {
            throw new IllegalArgumentException("addFields: " + exprs.length + " expressions but " + aliases.length + " aliases");
        }
        List<Expr.Item> items = new ArrayList<>();
        for (int i = 0; i < exprs.length; i++) {
            items.add(new Expr.Item(Expr.parse(exprs[i]), aliases[i]));
        }
        return project(items, true);
    }

    private DataSet project(List<Expr.Item> items, boolean keepFields) {
        items.forEach(it -> check(it.expr(), meta, null));
        int base = keepFields ? meta.getFieldCount() : 0;
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = new Object[base + items.size()];
            System.arraycopy(r, 0, v, 0, Math.min(base, r.length));
            Function<String, Object> names = resolver(meta, r);
            for (int i = 0; i < items.size(); i++) {
                v[base + i] = items.get(i).expr().eval(names);
            }
            out.add(v);
        }
        List<Field> fields = new ArrayList<>(keepFields ? Arrays.asList(meta.getFields()) : List.of());
        fields.addAll(fieldsOf(items, out, base, n -> typeIn(meta, n)));
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    @Override
    public DataSet addNullField(String[] fields) {
        List<Field> all = new ArrayList<>(Arrays.asList(meta.getFields()));
        for (String f : fields) {
            all.add(new Field(f.trim(), DataType.ObjectType));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(Arrays.copyOf(r, all.size()));
        }
        return new MemDataSet(new RowMeta(all.toArray(new Field[0])), out);
    }

    @Override
    public DataSet removeFields(String[] fields) {
        Set<String> drop = new HashSet<>(Arrays.asList(fields));
        Field[] all = meta.getFields();
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < all.length; i++) {
            if (!drop.contains(all[i].getName())) {
                keep.add(i);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(keep.stream().map(i -> i < r.length ? r[i] : null).toArray());
        }
        return new MemDataSet(new RowMeta(keep.stream().map(i -> all[i]).toArray(Field[]::new)), out);
    }

    @Override
    public DataSet distinct() {
        int[] all = new int[meta.getFieldCount()];
        Arrays.setAll(all, i -> i);
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            seen.putIfAbsent(key(r, all), r);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            if (parts.length > 2 || parts.length == 2 && !parts[1].equalsIgnoreCase("asc") && !parts[1].equalsIgnoreCase("desc")) {
                throw new IllegalArgumentException("bad order-by item: " + f);
            }
            int i = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> Expr.compare(a[i], b[i]);
            if (parts.length == 2 && parts[1].equalsIgnoreCase("desc")) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rest());
        if (cmp != null) {
            out.sort(cmp);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) {
            if (o.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union: " + meta + " and " + o.getRowMeta() + " differ in field count");
            }
            out.addAll(rowsOf(o));
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new Join(0, right);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join(1, right);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return new Join(2, right);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.join(",", meta.getFieldNames()));
        rest().forEach(r -> sb.append('\n').append(Arrays.toString(r)));
        return sb.toString();
    }

    // ---------------------------------------------------------------- helpers

    private static List<Expr.Item> items(String[] exprs) {
        List<Expr.Item> items = new ArrayList<>();
        for (String e : exprs) {
            items.add(Expr.parseItem(e));
        }
        return items;
    }

    private static List<Expr.Item> plain(RowMeta m) {
        return Arrays.stream(m.getFieldNames()).map(n -> new Expr.Item(Expr.field(n), n)).toList();
    }

    private static Function<String, Object> resolver(RowMeta meta, Object[] row) {
        return name -> {
            int i = meta.getFieldIndex(name);
            return row == null || i >= row.length ? null : row[i];
        };
    }

    /** Fails when the expression names a field that neither meta has. */
    private static void check(Expr e, RowMeta meta, RowMeta other) {
        for (String n : e.names()) {
            if (meta.getFieldIndex(n, false) < 0 && (other == null || other.getFieldIndex(n, false) < 0)) {
                meta.getFieldIndex(n);
            }
        }
    }

    private static DataType typeIn(RowMeta meta, String name) {
        int i = meta.getFieldIndex(name, false);
        return i < 0 ? null : meta.getFields()[i].getDataType();
    }

    /** Result columns of items: the type of the first non-null value, else the source field's type, else Object. */
    private static List<Field> fieldsOf(List<Expr.Item> items, List<Object[]> out, int offset, Function<String, DataType> srcType) {
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Expr.Item it = items.get(i);
            DataType type = null;
            for (Object[] r : out) {
                if (r[offset + i] != null) {
                    type = DataType.of(r[offset + i]);
                    break;
                }
            }
            if (type == null && it.expr().plainName() != null) {
                type = srcType.apply(it.expr().plainName());
            }
            if (type == null && it.expr().names().isEmpty()) {
                type = DataType.of(it.expr().eval(n -> null));
            }
            fields.add(new Field(it.alias(), type == null ? DataType.ObjectType : type));
        }
        return fields;
    }

    private static List<Object> key(Object[] row, int[] idx) {
        Object[] k = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            k[i] = Expr.normalize(idx[i] < row.length ? row[idx[i]] : null);
        }
        return Arrays.asList(k);
    }

    private static int[] indices(RowMeta meta, List<String> names) {
        return names.stream().mapToInt(meta::getFieldIndex).toArray();
    }

    private final class Grouping implements GroupbyDataSet {
        private final List<Object[]> src = rest();
        private final List<String> keys;
        private final List<String> aggFields = new ArrayList<>();
        private final List<Boolean> aggIsSum = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = Arrays.stream(keys).map(String::trim).toList();
        }

        @Override
        public GroupbyDataSet sum(String field) {
            aggFields.add(field.trim());
            aggIsSum.add(true);
            return this;
        }

        @Override
        public GroupbyDataSet max(String field) {
            aggFields.add(field.trim());
            aggIsSum.add(false);
            return this;
        }

        @Override
        public DataSet finish() {
            int[] k = indices(meta, keys);
            int[] a = indices(meta, aggFields);
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : src) {
                Object[] g = groups.computeIfAbsent(key(r, k), x -> {
                    Object[] v = new Object[k.length + a.length];
                    for (int i = 0; i < k.length; i++) {
                        v[i] = r[k[i]];
                    }
                    return v;
                });
                for (int j = 0; j < a.length; j++) {
                    Object v = r[a[j]];
                    Object cur = g[k.length + j];
                    if (v == null) {
                        continue;
                    }
                    if (aggIsSum.get(j)) {
                        g[k.length + j] = cur == null ? Expr.toBigDecimal(v) : Expr.toBigDecimal(cur).add(Expr.toBigDecimal(v));
                    } else if (cur == null || Expr.compare(v, cur) > 0) {
                        g[k.length + j] = v;
                    }
                }
            }
            Field[] all = meta.getFields();
            List<Field> fields = new ArrayList<>();
            for (int i : k) {
                fields.add(all[i]);
            }
            for (int j = 0; j < a.length; j++) {
                fields.add(aggIsSum.get(j) ? new Field(aggFields.get(j), DataType.BigDecimalType) : all[a[j]]);
            }
            return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
        }
    }

    private final class Join implements JoinDataSet {
        private final int kind; // 0 inner, 1 left, 2 full
        private final List<Object[]> leftRows = rest();
        private final RowMeta rmeta;
        private final List<Object[]> rightRows;
        private final List<String> lk = new ArrayList<>();
        private final List<String> rk = new ArrayList<>();
        private String[] leftSel;
        private String[] rightSel;
        private String[] bothSel;

        Join(int kind, DataSet right) {
            this.kind = kind;
            this.rmeta = right.getRowMeta();
            this.rightRows = rowsOf(right);
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            lk.add(leftField.trim());
            rk.add(rightField.trim());
            return this;
        }

        @Override
        public JoinDataSet select(String[] fieldsOfBothSides) {
            bothSel = fieldsOfBothSides;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            bothSel = null;
            leftSel = leftFields == null ? new String[0] : leftFields;
            rightSel = rightFields == null ? new String[0] : rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            int[] li = indices(meta, lk);
            int[] ri = indices(rmeta, rk);
            Map<List<Object>, List<Integer>> index = new HashMap<>();
            for (int j = 0; j < rightRows.size(); j++) {
                index.computeIfAbsent(key(rightRows.get(j), ri), x -> new ArrayList<>()).add(j);
            }
            boolean[] matched = new boolean[rightRows.size()];
            List<Object[][]> pairs = new ArrayList<>();
            for (Object[] l : leftRows) {
                List<Integer> m = index.get(key(l, li));
                if (m == null) {
                    if (kind > 0) {
                        pairs.add(new Object[][]{l, null});
                    }
                } else {
                    for (int j : m) {
                        matched[j] = true;
                        pairs.add(new Object[][]{l, rightRows.get(j)});
                    }
                }
            }
            if (kind == 2) {
                for (int j = 0; j < rightRows.size(); j++) {
                    if (!matched[j]) {
                        pairs.add(new Object[][]{null, rightRows.get(j)});
                    }
                }
            }
            return bothSel != null ? selectBoth(pairs) : selectSides(pairs);
        }

        private DataSet selectBoth(List<Object[][]> pairs) {
            List<Expr.Item> items = items(bothSel);
            items.forEach(it -> check(it.expr(), meta, rmeta));
            List<Object[]> out = new ArrayList<>();
            for (Object[][] p : pairs) {
                Function<String, Object> names = n -> {
                    int i = meta.getFieldIndex(n, false);
                    if (i >= 0) {
                        return p[0] == null ? null : p[0][i];
                    }
                    return p[1] == null ? null : p[1][rmeta.getFieldIndex(n)];
                };
                out.add(items.stream().map(it -> it.expr().eval(names)).toArray());
            }
            Function<String, DataType> types = n -> {
                DataType t = typeIn(meta, n);
                return t != null ? t : typeIn(rmeta, n);
            };
            return new MemDataSet(new RowMeta(fieldsOf(items, out, 0, types).toArray(new Field[0])), out);
        }

        private DataSet selectSides(List<Object[][]> pairs) {
            List<Expr.Item> left = leftSel != null ? items(leftSel) : plain(meta);
            List<Expr.Item> right = rightSel != null ? items(rightSel) : plain(rmeta);
            left.forEach(it -> check(it.expr(), meta, null));
            right.forEach(it -> check(it.expr(), rmeta, meta));
            List<Object[]> out = new ArrayList<>();
            for (Object[][] p : pairs) {
                Object[] v = new Object[left.size() + right.size()];
                Function<String, Object> ln = resolver(meta, p[0]);
                // a right-side item may also name a left field (e.g. case when r is not null then r else l end)
                Function<String, Object> rn = n -> rmeta.getFieldIndex(n, false) >= 0 ? resolver(rmeta, p[1]).apply(n) : ln.apply(n);
                for (int i = 0; i < left.size(); i++) {
                    v[i] = left.get(i).expr().eval(ln);
                }
                for (int i = 0; i < right.size(); i++) {
                    v[left.size() + i] = right.get(i).expr().eval(rn);
                }
                out.add(v);
            }
            List<Field> fields = fieldsOf(left, out, 0, n -> typeIn(meta, n));
            fields.addAll(fieldsOf(right, out, left.size(), n -> typeIn(rmeta, n) != null ? typeIn(rmeta, n) : typeIn(meta, n)));
            return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
        }
    }
}
