// Stand-in for the platform's kd.bos.entity.report.FilterInfo.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The query's filter values by filter-field key. */
public class FilterInfo {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    /** Adds an item, replacing one with the same key. */
    public void addFilterItem(String propName, Object value, String compareType) {
        items.put(propName, new FilterItemInfo(propName, value, compareType));
    }

    /** The items in the order they were added. */
    public List<FilterItemInfo> getFilterItems() {
        return new ArrayList<>(items.values());
    }

    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }

    public Object getValue(String propName) {
        FilterItemInfo item = items.get(propName);
        return item == null ? null : item.getValue();
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        if (v instanceof Boolean b) {
            return b;
        }
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public DynamicObject getDynamicObject(String propName) {
        return getValue(propName) instanceof DynamicObject d ? d : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return getValue(propName) instanceof DynamicObjectCollection c ? c : null;
    }

    public int getInt(String propName) {
        return (int) getLong(propName);
    }

    public long getLong(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject d) {
            v = d.getPkValue();
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : String.valueOf(v);
    }
}
