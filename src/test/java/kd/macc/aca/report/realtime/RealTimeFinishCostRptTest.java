/*
 * Drives the real-time finish (stock-in) cost report "aca_realtimefinishcostrpt" on the realtime
 * data shared through RealTimeRpts. The tests cover defaults on open and with custparam, resets
 * when the org changes, and picker contents and tips. They also check the bill-number dialog's
 * round trip, the reset operation, row formatting, unlinked total rows, export permission checked
 * on the org, and the query log entry.
 */
package kd.macc.aca.report.realtime;

import static kd.macc.aca.report.realtime.RealTimeRpts.NO_ORG;
import static kd.macc.aca.report.ReportTests.ids;
import static kd.macc.aca.report.realtime.RealTimeRpts.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;

class RealTimeFinishCostRptTest {

    private static final String FORM = "aca_realtimefinishcostrpt";

    @BeforeEach
    void load() {
        RealTimeRpts.load();
    }

    @Test
    void openingFillsTheOrgBookCurrencyAndCurrentPeriod() {
        FormHost form = FormHost.open(FORM);
        assertEquals(List.of(100L, 10L, 40040L, 2L), Arrays.asList(ids(form.value("org")).get(0),
                ids(form.value("costaccount")).get(0), ids(form.value("currency")).get(0), ids(form.value("fperiod")).get(0)));
        assertNull(form.rows());
    }

    @Test
    void custParamTakesItsOrgAndBookAndQueriesAtOnce() {
        FormHost form = FormHost.open(FORM, Map.of("custparam", "{\"orgId\":100,\"costAccountId\":11}"));
        assertEquals(List.of(11L, 50400L, 3L), List.of(ids(form.value("costaccount")).get(0),
                ids(form.value("currency")).get(0), ids(form.value("fperiod")).get(0)));
        // Unlike the calculation result report, the immediate custparam query here returns seven
        // rows for book 11.
        assertEquals(7, form.rows().size());
    }

    @Test
    void changingTheOrgResetsWhatDependsOnItAndABookSetsCurrencyAndPeriod() {
        FormHost form = FormHost.open(FORM);
        form.set("fcostcenter", new Object[]{30L});
        form.set("mftbillno", "RK-001");
        form.set("org", 300L);
        assertEquals(List.of(12L, 100060L, 1L), List.of(ids(form.value("costaccount")).get(0),
                ids(form.value("currency")).get(0), ids(form.value("fperiod")).get(0)));
        assertEquals(List.of(), ids(form.value("fcostcenter")));
        assertNull(form.value("mftbillno"));
        // Clearing the book leaves the currency as it was, showing only a chosen book sets the
        // currency.
        form.set("costaccount", null);
        assertEquals(List.of(100060L), ids(form.value("currency")));
        // Org 40000 has no book, so the cost account and period are left empty.
        form.set("org", 40000L);
        assertNull(form.value("costaccount"));
        assertEquals(List.of(), ids(form.value("fperiod")));
    }

    @Test
    void pickersListOnlyWhatTheirFiltersAllow() {
        FormHost form = FormHost.open(FORM);
        assertEquals(List.of(100L, 300L, 40000L), ids(form.f7("org")));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount")));
        assertEquals(List.of(1L, 2L, 3L), ids(form.f7("fperiod")));
        assertEquals(List.of(30L, 31L), ids(form.f7("fcostcenter")));
        assertEquals(List.of(500L, 501L, 502L, 100011L), ids(form.f7("fmaterial")));
    }

    @Test
    void pickersThatNeedTheOrgOrBookStayShutWithATip() {
        FormHost form = FormHost.open(FORM);
        form.set("costaccount", null);
        assertNull(form.f7("fperiod"));
        form.set("org", null);
        for (String key : new String[]{"costaccount", "fcostcenter", "fmaterial"}) {
            assertNull(form.f7(key), key);
        }
        // The bill-number click adds a fourth NO_ORG after the three picker refusals.
        form.click("mftbillno");
        assertEquals(List.of("请先选择成本账簿。", NO_ORG, NO_ORG, NO_ORG, NO_ORG), form.tips());
    }

    @Test
    void billNumberDialogTakesOneNumberALineOnlyWhenConfirmed() {
        FormHost form = FormHost.open(FORM);
        form.click("mftbillno");
        FormShowParameter dialog = form.shownForms().get(0);
        // Opens as a modal editor whose close callback carries action id mftbillno.
        assertEquals("sca_billnos|Modal|EDIT|入库单据编号|mftbillno", String.join("|", dialog.getFormId(),
                String.valueOf(dialog.getOpenStyle().getShowType()), String.valueOf(dialog.getStatus()), dialog.getCaption(),
                dialog.getCloseCallBack().getActionId()));
        // On btnok the dialog content, one number per line, is stored joined with commas.
        form.returnData("mftbillno", Map.of("content", "RK-001\nRK-002", "operateType", "btnok"));
        assertEquals("RK-001,RK-002", form.value("mftbillno"));
        // On btncancel the returned content is ignored, and the next click passes the stored value
        // back to the dialog as "params".
        form.returnData("mftbillno", Map.of("content", "RK-003", "operateType", "btncancel"));
        form.click("mftbillno");
        assertEquals("RK-001,RK-002", form.shownForms().get(1).getCustomParams().get("params"));
    }

    @Test
    void resetClearsThePeriodWhichTheQueryThenRequires() {
        FormHost form = FormHost.open(FORM);
        // Reset empties the period, which the query requires, so it is refused with the
        // required-field tip.
        form.op("reset");
        assertEquals(List.of(), ids(form.value("fperiod")));
        assertNull(form.query());
        assertEquals(List.of("有必填内容未填写。"), form.tips());
    }

    @Test
    void rowsGetPriceCurrencyAndComponentNamesAndRepeatsOfAnEntryAreBlanked() {
        FormHost form = FormHost.open(FORM);
        form.query();
        // Only the first row of an entry shows period, material and line numbers; its price 100 is
        // the sum of its components 75 + 25; the fourth row has quantity 0 and no price.
        assertEquals(List.of("2026-02|M500|RK-001|1|1||4|100|CNY", "||RK-001|||Steel|4|75|CNY",
                        "||RK-001|||Machine hours|4|25|CNY", "||RK-001||||0||CNY", "2026-02|M500|RK-002|1|1||3|80|CNY"),
                rows(form, "period|material|billno|billrow|sourcebillrow|matresourcename|qty|price|currencyfield").subList(0, 5));
    }

    @Test
    void totalRowsLinkNowhere() {
        FormHost form = FormHost.open(FORM);
        form.query();
        // Row 4 is an ordinary entry row with no blocked links.
        assertEquals(List.of(), form.noLinkKeys(4));
        // Rows 5 and 6 are totals, and they block links on billno and amount.
        assertTrue(form.noLinkKeys(5).contains("billno") && form.noLinkKeys(6).contains("amount"));
    }

    @Test
    void exportNeedsThePermissionItemOnTheOrg() {
        FormHost form = FormHost.open(FORM);
        // Export passes on org 100 and is refused with an error on org 40000.
        assertTrue(form.op("exportexcel"));
        form.set("org", 40000L);
        assertFalse(form.op("exportexcel"));
        assertEquals(List.of("无“实时成本完工入库成本表”的“引出”权限，请联系管理员。"), form.errors());
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        FormHost form = FormHost.open(FORM);
        form.query();
        // One query writes one entry; the values are the operation, report name, form id, org 100
        // and 7.
        assertEquals(Arrays.asList("查询", "实时成本完工入库成本查询", FORM, 100L, 7L), List.copyOf(form.logEntries().get(0).values()));
    }
}
