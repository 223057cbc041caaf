/*
 * Checks the finished stock cost report form on a fixture reloaded before each test. The tests
 * cover login-org defaults, opening with caller params, picker lists and tips, and cascades from
 * org and cost account. They also cover the manufacturing-org requirement, which depends on the
 * org, plus the price and currency columns of rows, export permission and query logging. Tips and
 * errors build up on the host, so assertions on them depend on the order of calls in each test.
 */
package kd.macc.aca.report.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.macc.aca.report.ReportTests.ids;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.host.Display;
import kd.bos.host.FormHost;

class FinishStockMgrCostRptTest {

    private static final String FORM = "aca_finishstockcostrpt";
    private static final String MUST_INPUT = "有必填内容未填写。";

    private FormHost form;

    @BeforeEach
    void open() {
        DataStore.load("src/test/resources/aca_finishstockcostrpt.json");
        form = FormHost.open(FORM);
    }

    @Test
    void openingDefaultsTheLoginOrgItsCostAccountCurrencyAndPeriod() {
        assertEquals(List.of(100L, 10L, 1L, 1L), ids(form.value("org"), form.value("costaccount"), form.value("currency"), form.value("fperiod")));
        // Under org 100 the manufacturing org is required and editable, and the cascade test shows
        // that it is neither under org 300.
        assertTrue(form.isMustInput("manuorg") && form.isEnabled("manuorg"));
        RequestContext.set("7", 400L);
        FormHost other = FormHost.open(FORM);
        assertEquals(List.of(), ids(other.value("org"), other.value("costaccount"), other.value("currency")));
    }

    @Test
    void openingWithCallerParamsFillsTheFilterAndSearchesAtOnce() {
        // Caller org 300 and account 12 load currency 2 and period 2, and the form queries at
        // once, giving five rows and one log entry.
        FormHost called = FormHost.open(FORM, Map.of("custparam", "{\"orgId\": 300, \"costAccountId\": 12}"));
        assertEquals(List.of(300L, 12L, 2L, 2L), ids(called.value("org"), called.value("costaccount"), called.value("currency"), called.value("fperiod")));
        assertEquals(5, called.rows().size());
        assertEquals(1, called.logEntries().size());
    }

    @Test
    void pickersListOnlyWhatTheirFiltersAllow() {
        assertEquals(List.of(100L, 300L, 500L, 600L), ids(form.f7("org")));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount")));
        assertEquals(List.of(1L, 2L, 3L), ids(form.f7("fperiod")));
        assertEquals(List.of(30L), ids(form.f7("fcostcenter")));
        assertEquals(List.of(200L), ids(form.f7("manuorg")));
        assertEquals(List.of(500L), ids(form.f7("fmaterial")));
        form.set("org", 300L);
        // Org 300 changes the period, cost center and material pickers to its own records.
        assertEquals(List.of(2L, 3L), ids(form.f7("fperiod")));
        assertEquals(List.of(33L), ids(form.f7("fcostcenter")));
        assertEquals(List.of(500L, 501L), ids(form.f7("fmaterial")));
    }

    @Test
    void pickersThatNeedTheOrgOrCostAccountStayShutWithATip() {
        form.set("org", null);
        for (String key : new String[]{"fcostcenter", "costaccount", "manuorg", "fmaterial"}) {
            assertNull(form.f7(key), key);
        }
        // Without the org the period picker still opens, listing every period of the current
        // account, including 9.
        assertEquals(List.of(1L, 2L, 3L, 9L), ids(form.f7("fperiod")));
        form.set("costaccount", null);
        assertNull(form.f7("fperiod"));
        // The cost center and account pickers say "select first", while the manufacturing org and
        // material pickers use a shorter wording. The last tip comes from the period picker once
        // the account is cleared.
        assertEquals(List.of("请先选择核算组织。", "请先选择核算组织。", "请选择核算组织。", "请选择核算组织。", "请先选择成本账簿。"), form.tips());
    }

    @Test
    void cascadesFollowTheOrgAndTheCostAccount() {
        form.set("manuorg", 200L);
        form.set("org", 300L);
        assertEquals(List.of(12L, 2L, 2L), ids(form.value("costaccount"), form.value("currency"), form.value("fperiod")));
        // Changing the org clears the manufacturing org and makes it neither required nor
        // editable.
        assertNull(form.value("manuorg"));
        assertFalse(form.isMustInput("manuorg") || form.isEnabled("manuorg"));
        form.set("costaccount", 10L);
        assertEquals(List.of(1L), ids(form.value("currency")));
        form.set("org", 600L);
        // Org 600 has no cost account, so account and period end up empty.
        assertEquals(List.of(), ids(form.value("costaccount"), form.value("fperiod")));
    }

    @Test
    void resetClearsThePeriod() {
        assertTrue(form.op("reset"));
        assertEquals(List.of(), ids(form.value("fperiod")));
    }

    @Test
    void queryNeedsTheManufacturingOrgOnlyForAMultiFactoryOrg() {
        assertNull(form.query());
        form.set("manuorg", 200L);
        // Org 100 needs the manufacturing org before it queries, and org 300 queries without one.
        assertEquals(5, form.query().size());
        form.set("org", 300L);
        assertEquals(5, form.query().size());
        form.set("fperiod", null);
        assertNull(form.query());
        // One tip comes from the missing manufacturing org and one from the empty period.
        assertEquals(List.of(MUST_INPUT, MUST_INPUT), form.tips());
    }

    @Test
    void rowsGetAPriceFromAmountAndQuantityAndTheFilterCurrency() {
        form.set("manuorg", 200L);
        List<String> rows = form.query().stream().map(r -> Display.cell(r.get("price")) + "|" + Display.cell(r.get("currencyfield")))
                .collect(Collectors.toList());
        // Price comes from amount and quantity and is shown at full scale, rounded or negative as
        // the data gives it; the last two rows have no price. Every row's currency cell shows the
        // filter currency.
        assertEquals(List.of("3.33333333333333333333333|CNY", "3.33|CNY", "-2.5|CNY", "|CNY", "|CNY"), rows);
    }

    @Test
    void exportNeedsThePermissionItemOnTheOrg() {
        assertTrue(form.op("exportexcel"));
        form.set("org", 500L);
        // Org 500 lacks the permission item, so the Excel export is refused with the error below,
        // while the sync export still passes.
        assertFalse(form.op("exportexcel"));
        assertEquals(List.of("无“完工入库成本查询”的“引出”权限，请联系管理员。"), form.errors());
        assertTrue(form.op("syncexportexcel"));
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        form.set("manuorg", 200L);
        form.query();
        // Log values in order are the operation, the report title, the form key, org 100 and 7L.
        assertEquals(List.of("查询", "完工入库成本查询", FORM, 100L, 7L), List.copyOf(form.logEntries().get(0).values()));
    }

}
