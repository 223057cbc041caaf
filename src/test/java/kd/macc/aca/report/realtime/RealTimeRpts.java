package kd.macc.aca.report.realtime;

import java.util.List;

import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.macc.aca.report.ReportTests;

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
        return ReportTests.rows(form, cols.split("\\|"));
    }
}
