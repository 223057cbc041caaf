// Stand-in for the platform's DataSetX implementation: an in-memory DataSetX run in-process.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

final class MemDataSetX implements DataSetX {
    private final RowMeta meta;
    private final List<Object[]> rows; // never changed in place: functions get copies
    private final Aggregation grouping; // set when this is the result of a Grouper sum/max

    private MemDataSetX(RowMeta meta, List<Object[]> rows, Aggregation grouping) {
        this.meta = meta;
        this.rows = rows;
        this.grouping = grouping;
    }

    /** Reads a DataSet (a copy of it, so the DataSet itself is not consumed). */
    static MemDataSetX of(DataSet ds) {
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        for (Row r : ds.copy()) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            rows.add(v);
        }
        return new MemDataSetX(ds.getRowMeta(), rows, null);
    }

    @Override
    public DataSet toDataSet() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] constantValues) {
        if (fields.length != constantValues.length) {
            throw new IllegalArgumentException("addFields: " + fields.length + " fields but " + constantValues.length + " values");
        }
        Field[] all = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, meta.getFieldCount(), fields.length);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] v = Arrays.copyOf(r, all.length);
            System.arraycopy(constantValues, 0, v, r.length, constantValues.length);
            out.add(v);
        }
        return new MemDataSetX(new RowMeta(all), out, null);
    }

    @Override
    public DataSetX filter(FilterFunction f) {
        f.sourceRowMeta = meta;
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (f.test(new RowX(r.clone()))) {
                out.add(r);
            }
        }
        return new MemDataSetX(meta, out, null);
    }

    @Override
    public DataSetX filter(String expr) {
        return of(toDataSet().filter(expr));
    }

    @Override
    public DataSetX map(MapFunction f) {
        f.sourceRowMeta = meta;
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            RowX x = f.map(new RowX(r.clone()));
            if (x != null) {
                out.add(x.values().clone());
            }
        }
        return new MemDataSetX(f.getResultRowMeta(), out, null);
    }

    @Override
    public DataSetX orderBy(String[] fields) {
        return of(toDataSet().orderBy(fields));
    }

    @Override
    public DataSetX removeFields(String[] fields) {
        return of(toDataSet().removeFields(fields));
    }

    @Override
    public DataSetX select(String[] fields) {
        return of(toDataSet().select(fields));
    }

    @Override
    public DataSetX union(DataSetX other) {
        if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union: " + meta + " and " + other.getRowMeta() + " differ in field count");
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(of(other.toDataSet()).rows);
        return new MemDataSetX(meta, out, null);
    }

    @Override
    public Grouper groupBy(String[] fields) {
        return new GrouperX(fields);
    }

    @Override
    public DataSetX sum(String field) {
        return sum(field, field);
    }

    @Override
    public DataSetX sum(String field, String alias) {
        return pending("sum").plus(true, field, alias).run();
    }

    @Override
    public DataSetX max(String field) {
        return pending("max").plus(false, field, field).run();
    }

    private Aggregation pending(String op) {
        if (grouping == null) {
            throw new IllegalStateException(op + " on a DataSetX that is not the result of a Grouper sum/max");
        }
        return grouping;
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX right) {
        List<String[]> keys = new ArrayList<>();
        return new JoinDataSetX() {
            @Override
            public JoinDataSetX on(String leftField, String rightField) {
                keys.add(new String[]{leftField, rightField});
                return this;
            }

            @Override
            public DataSetX select(String[] leftFields, String[] rightFields) {
                kd.bos.algo.JoinDataSet j = toDataSet().leftJoin(right.toDataSet());
                for (String[] k : keys) {
                    j = j.on(k[0], k[1]);
                }
                return of(j.select(leftFields, rightFields).finish());
            }
        };
    }

    @Override
    public String toString() {
        return toDataSet().toString();
    }

    /** The grouping of a Grouper and the aggregates asked of it so far (field, alias, sum or max). */
    private record Aggregation(MemDataSetX source, String[] keys, List<Object[]> aggs) {
        Aggregation plus(boolean sum, String field, String alias) {
            List<Object[]> more = new ArrayList<>(aggs);
            more.add(new Object[]{sum, field, alias});
            return new Aggregation(source, keys, more);
        }

        MemDataSetX run() {
            GroupbyDataSet g = source.toDataSet().groupBy(keys);
            for (Object[] a : aggs) {
                g = (Boolean) a[0] ? g.sum((String) a[1]) : g.max((String) a[1]);
            }
            MemDataSetX r = of(g.finish());
            Field[] fields = r.meta.getFields();
            for (int i = 0; i < aggs.size(); i++) {
                Field f = fields[keys.length + i];
                fields[keys.length + i] = new Field((String) aggs.get(i)[2], f.getDataType());
            }
            return new MemDataSetX(new RowMeta(fields), r.rows, this);
        }
    }

    private final class GrouperX implements Grouper {
        private final String[] keys;

        GrouperX(String[] keys) {
            this.keys = keys;
        }

        @Override
        public DataSetX sum(String field) {
            return sum(field, field);
        }

        @Override
        public DataSetX sum(String field, String alias) {
            return new Aggregation(MemDataSetX.this, keys, List.of()).plus(true, field, alias).run();
        }

        @Override
        public DataSetX max(String field) {
            return new Aggregation(MemDataSetX.this, keys, List.of()).plus(false, field, field).run();
        }

        @Override
        public DataSetX reduceGroup(GroupReduceFunction f) {
            int[] k = Arrays.stream(keys).mapToInt(n -> meta.getFieldIndex(n.trim())).toArray();
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] r : rows) {
                Object[] key = new Object[k.length];
                for (int i = 0; i < k.length; i++) {
                    key[i] = Expr.normalize(r[k[i]]);
                }
                groups.computeIfAbsent(Arrays.asList(key), x -> new ArrayList<>()).add(new RowX(r.clone()));
            }
            f.sourceRowMeta = meta;
            List<Object[]> out = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                f.reduce(group, row -> out.add(row.values().clone()));
            }
            return new MemDataSetX(f.getResultRowMeta(), out, null);
        }
    }
}
