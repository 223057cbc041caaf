package kd.macc.aca.report.realtime;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Display;
import kd.bos.host.FormHost;

/** What the two realtime report tests share: their data and how they read what a form shows. */
final class RealTimeRpts {

    static final String NO_ORG = "请先选择核算组织。";

    private RealTimeRpts() {
    }

    static void load() {
        DataStore.load("src/test/resources/realtime.json");
    }

    /** The last query's rows, each as the cells of these "|"-separated columns. */
    static List<String> rows(FormHost form, String cols) {
        return form.rows().stream().map(r -> Arrays.stream(cols.split("\\|")).map(c -> Display.cell(r.get(c)))
                .collect(Collectors.joining("|"))).collect(Collectors.toList());
    }

    /** The ids of a basedata value, a multi-basedata value or a list of documents. */
    static List<Long> ids(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof DynamicObject) {
            return List.of(((DynamicObject) value).getLong("id"));
        }
        return ((Collection<?>) value).stream().map(o -> (DynamicObject) o)
                .map(o -> o.containsProperty("fbasedataid") ? o.getDynamicObject("fbasedataid") : o)
                .map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
