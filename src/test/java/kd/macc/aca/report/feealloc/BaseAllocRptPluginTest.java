/*
 * Exercises the manufacturing fee allocation report form on a fixture reloaded before each test.
 * The tests cover org and cost account pickers, opening defaults, cascades from org and account,
 * period range ordering, and query refusal. The filter helper collects org, account, currency,
 * begin and end period as one id list. Empty fields drop out of that list, so a shorter list shows
 * which fields were cleared.
 */
package kd.macc.aca.report.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.macc.aca.report.ReportTests.ids;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

class BaseAllocRptPluginTest {

    private static final String FORM = "aca_mfgfeeallocrpt";

    private FormHost form;

    @BeforeEach
    void open() {
        DataStore.load("src/test/resources/aca_mfgfeeallocrpt.json");
        form = FormHost.open(FORM);
    }

    @Test
    void orgPickerListsTheUsersAccountingOrgsAndCostAccountPickerTheOrgsEnabledOnes() {
        assertEquals(List.of(100L, 300L), ids(form.f7("org").toArray()));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount").toArray()));
        form.set("org", null);
        // With no org, the cost account picker stays shut and adds the no-org tip.
        assertNull(form.f7("costaccount"));
        assertEquals(List.of("请先选择核算组织。"), form.tips());
    }

    @Test
    void openingDefaultsTheOrgCostAccountPolicyCurrencyAndCurrentPeriod() {
        // Expected defaults are org 100, account 10, currency 1, and begin and end on the current
        // period 2.
        assertEquals(List.of(100L, 10L, 1L, 2L, 2L), filter(form));
        RequestContext.set("7", 400L);
        // With request context entry "7" set to 400L, a freshly opened form leaves all five fields
        // empty.
        assertEquals(List.of(), filter(FormHost.open(FORM)));
    }

    @Test
    void cascadesFollowTheOrgAndTheCostAccount() {
        form.set("costaccount", 11L);
        // Account 11 brings its own currency 2 and current period 3 into both period fields.
        assertEquals(List.of(100L, 11L, 2L, 3L, 3L), filter(form));
        form.set("org", 300L);
        // Org 300 picks account 12 but leaves the currency and both periods empty.
        assertEquals(List.of(300L, 12L), filter(form));
    }

    @Test
    void thePeriodRangeIsKeptInOrder() {
        // A begin after the end pushes the end up, an end before the begin pulls the begin down,
        // so begin never passes end.
        form.set("beginperiod", 3L);
        assertEquals(List.of(3L, 3L), ids(form.value("beginperiod"), form.value("endperiod")));
        form.set("endperiod", 1L);
        assertEquals(List.of(1L, 1L), ids(form.value("beginperiod"), form.value("endperiod")));
        form.set("endperiod", 2L);
        assertEquals(List.of(1L, 2L), ids(form.value("beginperiod"), form.value("endperiod")));
    }

    @Test
    void queryIsRefusedWhileAnyFilterFieldIsEmpty() {
        // A full filter gives an empty row list, not null. Each field below is then emptied alone
        // on a fresh form, and each must make the query return null with the single tip.
        assertEquals(List.of(), form.query());
        for (String key : new String[]{"endperiod", "beginperiod", "currency", "costaccount", "org"}) {
            FormHost emptied = FormHost.open(FORM);
            emptied.set(key, null);
            assertNull(emptied.query(), key);
            assertEquals(List.of("有内容未按要求填写。"), emptied.tips(), key);
        }
    }

    private static List<Long> filter(FormHost form) {
        return ids(form.value("org"), form.value("costaccount"), form.value("currency"), form.value("beginperiod"), form.value("endperiod"));
    }

}
