// Stand-in host: plain-text display of form values for the runner and messages.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class Display {
    private Display() {
    }

    /** A value: basedata as "id number name" (billno when no number), multi-basedata/collections as "[a; b]", "" for null. */
    public static String value(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject d) {
            if (d.values().containsKey("fbasedataid")) {
                return value(d.get("fbasedataid"));
            }
            List<String> parts = new ArrayList<>();
            parts.add(value(d.getPkValue()));
            Object number = d.values().get("number") != null ? d.values().get("number") : d.values().get("billno");
            if (number != null) {
                parts.add(value(number));
            }
            if (d.values().get("name") != null) {
                parts.add(value(d.values().get("name")));
            }
            return String.join(" ", parts);
        }
        if (v instanceof Collection<?> c) {
            List<String> parts = new ArrayList<>();
            c.forEach(x -> parts.add(value(x)));
            return "[" + String.join("; ", parts) + "]";
        }
        if (v instanceof Object[] a) {
            return value(Arrays.asList(a));
        }
        return cell(v);
    }

    /** A grid cell: basedata by its number (else billno, name, id), numbers plain, dates as yyyy-MM-dd[ HH:mm:ss]. */
    public static String cell(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject d) {
            for (String k : new String[]{"number", "billno", "name", "id"}) {
                Object x = d.values().get(k);
                if (x != null) {
                    return cell(x);
                }
            }
            return d.toString();
        }
        if (v instanceof BigDecimal b) {
            return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date d) {
            String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
            return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
        }
        if (v instanceof Collection<?> || v instanceof Object[]) {
            return value(v);
        }
        return String.valueOf(v);
    }
}
