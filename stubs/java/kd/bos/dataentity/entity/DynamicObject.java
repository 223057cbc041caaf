// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.DataStore;

/**
 * Named values with path access: {@code a.b} is the key {@code a.b}, else read through a nested
 * object or entry stored under {@code a}; {@code x.id} falls back to {@code x}; absent is null.
 */
public class DynamicObject extends DataEntityBase {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
    }

    /** Copies the values; arrays of objects become DynamicObjectCollections, objects DynamicObjects. */
    public DynamicObject(Map<String, Object> values) {
        values.forEach((k, v) -> this.values.put(k, wrap(v)));
    }

    @SuppressWarnings("unchecked")
    private static Object wrap(Object v) {
        if (v instanceof Map<?, ?> m) {
            return new DynamicObject((Map<String, Object>) m);
        }
        if (v instanceof List<?> l && !(v instanceof DynamicObjectCollection)
                && l.stream().allMatch(x -> x instanceof Map || x instanceof DynamicObject)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            l.forEach(x -> rows.add(x instanceof DynamicObject d ? d : new DynamicObject((Map<String, Object>) x)));
            return rows;
        }
        return v;
    }

    /** The stand-in's access to the stored values (live). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || get(name) != null;
    }

    public Object get(String name) {
        return DataStore.read(values, name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal b ? b.toPlainString() : String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number n) {
            return n instanceof Double || n instanceof Float ? BigDecimal.valueOf(n.doubleValue())
                    : new BigDecimal(n.toString());
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.doubleValue() != 0;
        }
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number n) {
            return new Date(n.longValue());
        }
        Date d = DataStore.parseDate(String.valueOf(v).trim());
        if (d == null) {
            throw new IllegalStateException("not a date: " + name + " = " + v);
        }
        return d;
    }

    public long getLong(String name) {
        return toNumber(name, get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(name, get(name)).intValue();
    }

    private static Number toNumber(String name, Object v) {
        if (v instanceof DynamicObject d) {
            v = d.getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number n) {
            return n;
        }
        if (v instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("not a number: " + name + " = " + v);
        }
    }

    /**
     * The basedata object referred to by the value of name: a stored DynamicObject as it is;
     * otherwise {id: value} plus the {@code name.*} keys as its fields; null when there is no value.
     */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObject o = new DynamicObject();
        o.values.put("id", v);
        String prefix = name + ".";
        values.forEach((k, x) -> {
            if (k.startsWith(prefix) && !k.equals(prefix + "id")) {
                o.values.put(k.substring(prefix.length()), x);
            }
        });
        return o;
    }

    /** An entry collection or a stored DynamicObjectCollection (a list of objects is wrapped); null if absent. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        Object w = wrap(v);
        if (w instanceof DynamicObjectCollection rows) {
            values.replace(name, v, rows);
            return rows;
        }
        throw new IllegalStateException("not a collection: " + name + " = " + v);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
