package kd.macc.aca.report;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.host.Display;
import kd.bos.host.FormHost;

/** What the report tests read from a form: ids, hidden columns, rows. */
public final class ReportTests {

    private ReportTests() {
    }

    /** The ids of basedata values, multi-basedata rows and picker lists, in order; null gives none. */
    public static List<Long> ids(Object... values) {
        return Stream.of(values).flatMap(v -> v instanceof Collection<?> c ? c.stream() : Stream.ofNullable(v))
                .map(o -> (DynamicObject) o)
                .map(o -> o.containsProperty("fbasedataid") ? o.getDynamicObject("fbasedataid") : o)
                .map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /** The keys of the hidden leaf columns. */
    public static List<String> hidden(FormHost form) {
        return form.leafColumns().stream().filter(ReportColumn::isHide).map(ReportColumn::getFieldKey)
                .collect(Collectors.toList());
    }

    /** The form's rows as the cells of these columns, "|" separated. */
    public static List<String> rows(FormHost form, String... keys) {
        return rows(form.rows(), keys);
    }

    /** These rows as the cells of these columns, "|" separated. */
    public static List<String> rows(List<DynamicObject> rows, String... keys) {
        return rows.stream().map(r -> Stream.of(keys).map(k -> Display.cell(r.get(k))).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }
}
