/*
 * Drives the real-time cost calculation result report "aca_realtimecalcresultrpt" through FormHost
 * on the realtime data shared through RealTimeRpts. The tests cover defaults on open and with a
 * custparam JSON, resets when the org or book changes, picker contents and tips, and work-order
 * pickers that join the picked bill numbers with ";". Queries are checked with and without
 * material detail and with business-status, work-order and product filters. Further tests check
 * column groups, captions, hidden and hyperlink columns, drilling from a stock-in row into the
 * finish cost report, merge-same blanking and the log entry. RCO_01 and RCO_02 are the two summary
 * rows reused across tests.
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.ShowType;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;

class RealTimeCalcResultRptTest {

    private static final String FORM = "aca_realtimecalcresultrpt";

    /**
     * Column keys whose cells make up each expected row string, read through RealTimeRpts.rows.
     */
    private static final String COLS = "period|costobject|subelement|matresource|srcbillno|bookdate|bizstatus|pdstartamount|pdcurramount|currcomqty|currcomamount|pdendqty|pdendamount";

    /**
     * The amounts close up: start 1000 + input 500 − completed 720 = end 780.
     */
    private static final String RCO_01 = "2026-02|RCO-01||Pump||2026-02-20|C|1000|500|8|720|7|780";

    /**
     * Start 0 + input 420 − completed 150 would leave 270, yet the end quantity and amount are
     * empty because this cost object is closed.
     */
    private static final String RCO_02 = "2026-02|RCO-02||Valve||2026-02-25|B|0|420|2|150||";

    @BeforeEach
    void load() {
        // Reloaded before each test so picks and queries in one test cannot leak into the next.
        RealTimeRpts.load();
    }

    @Test
    void openingFillsTheOrgBookCurrencyAndCurrentPeriod() {
        FormHost form = FormHost.open(FORM);
        assertEquals(List.of(100L, 10L, 40040L, 2L), Arrays.asList(ids(form.value("org")).get(0),
                ids(form.value("costaccount")).get(0), ids(form.value("currency")).get(0), ids(form.value("fperiod")).get(0)));
        // Opening without custparam does not query, so rows() stays null until query() is called.
        assertNull(form.rows());
    }

    @Test
    void custParamTakesItsOrgAndBookAndQueriesAtOnce() {
        // The custparam JSON selects book 11, whose currency and period are filled in, and the
        // form queries immediately: one log entry and zero rows.
        FormHost form = FormHost.open(FORM, Map.of("custparam", "{\"orgId\":100,\"costAccountId\":11}"));
        assertEquals(List.of(11L), ids(form.value("costaccount")));
        assertEquals(List.of(50400L), ids(form.value("currency")));
        assertEquals(List.of(3L), ids(form.value("fperiod")));
        assertEquals(0, form.rows().size());
        assertEquals(1, form.logEntries().size());
    }

    @Test
    void changingTheOrgOrBookResetsWhatDependsOnIt() {
        FormHost form = FormHost.open(FORM);
        // Book 11 brings currency 50400 and period 3, so both follow the book, not the org.
        form.set("costaccount", 11L);
        assertEquals(List.of(50400L, 3L), List.of(ids(form.value("currency")).get(0), ids(form.value("fperiod")).get(0)));
        form.set("fcostcenter", new Object[]{30L});
        form.set("fcostobject", new Object[]{110001L});
        form.set("pombillno", "MO-R01");
        // Switching to org 300 defaults its book 12 with that book's currency and period, and
        // clears the cost center, cost object and work-order number.
        form.set("org", 300L);
        assertEquals(List.of(12L, 100060L, 1L), List.of(ids(form.value("costaccount")).get(0),
                ids(form.value("currency")).get(0), ids(form.value("fperiod")).get(0)));
        assertEquals(List.of(), ids(form.value("fcostcenter")));
        assertEquals(List.of(), ids(form.value("fcostobject")));
        assertNull(form.value("pombillno"));
    }

    @Test
    void pickersListOnlyWhatTheirFiltersAllow() {
        FormHost form = FormHost.open(FORM);
        assertEquals(List.of(100L, 300L, 40000L), ids(form.f7("org")));
        assertEquals(List.of(110001L, 110002L, 110003L), ids(form.f7("fcostobject")));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount")));
        assertEquals(List.of(1L, 2L, 3L), ids(form.f7("fperiod")));
        assertEquals(List.of(30L, 31L), ids(form.f7("fcostcenter")));
        assertEquals(List.of(500L, 501L, 502L, 100011L), ids(form.f7("fmaterial")));
        // Cost center 31 narrows the cost objects from three to 110002.
        form.set("fcostcenter", new Object[]{31L});
        assertEquals(List.of(110002L), ids(form.f7("fcostobject")));
    }

    @Test
    void pickersThatNeedTheOrgOrBookStayShutWithATip() {
        FormHost form = FormHost.open(FORM);
        form.set("costaccount", null);
        assertNull(form.f7("fperiod"));
        // With the org empty, each of the four pickers and the work-order click adds NO_ORG, which
        // gives the five in the expected tips after the cost-account tip.
        form.set("org", null);
        for (String key : new String[]{"fcostobject", "costaccount", "fcostcenter", "fmaterial"}) {
            assertNull(form.f7(key), key);
        }
        form.click("pombillno");
        assertEquals(List.of("请先选择成本账簿。", NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG), form.tips());
    }

    @Test
    void workOrderPickersListReleasedOrdersOfTheOrgsCostObjectsAndJoinThePicked() {
        FormHost form = FormHost.open(FORM);
        // Only released order 110300 is listed, yet the returned selection may include 110340, and
        // both bill numbers are joined with ";".
        form.click("pombillno");
        assertEquals(List.of(110300L), ids(FormHost.listed((ListShowParameter) form.shownForms().get(0))));
        form.returnData("pombillno", FormHost.selectedRows("pom_mftorder", 110300L, 110340L));
        assertEquals("MO-R01;MO-R20", String.valueOf(form.value("pombillno")));
        // The second shown form is the outsourced-order list, at index 1 after the first click's
        // form.
        form.click("ombillno");
        assertEquals(List.of(110310L), ids(FormHost.listed((ListShowParameter) form.shownForms().get(1))));
        form.returnData("ombillno", FormHost.selectedRows("om_mftorder", 110310L));
        assertEquals("OM-R01", String.valueOf(form.value("ombillno")));
    }

    @Test
    void queryNeedsAPeriodOrWorkOrderAndThenOrgBookAndCurrency() {
        FormHost form = FormHost.open(FORM);
        // With neither period nor work order the first tip is given; a work order satisfies that
        // check, after which the empty currency brings the generic required-field tip.
        form.set("fperiod", null);
        assertNull(form.query());
        form.set("pombillno", "MO-R01");
        form.set("currency", null);
        assertNull(form.query());
        assertEquals(List.of("请填写核算期间或工单编号。", "有必填内容未填写。"), form.tips());
    }

    @Test
    void queryShowsTheFinalResultsWithOrderStatusAndClosedCostObjectsEndStockCleared() {
        FormHost form = FormHost.open(FORM);
        form.query();
        // RCO-03 has neither input nor completion in the period; RCO-02's cost object is closed
        assertEquals(List.of(RCO_01, RCO_02), rows(form, COLS));
    }

    @Test
    void materialDetailAddsStockInRowsThatRunDownTheEndStockInBillOrder() {
        FormHost form = FormHost.open(FORM);
        // Material detail changes the summary row's bookdate to that of its stock-in rows and adds
        // the input and stock-in lines below it.
        form.set("isshowmaterialdetail", true);
        form.query();
        // Stock-in lines run the end amount down from 1000 + 500 = 1500 in bill order: −300 =
        // 1200, −100 = 1100, −80 = 1020, −240 = 780. The quantity falls per bill line: 15 − 4 =
        // 11, held at 11 for the second entry of the same RK-001 line, then −1 = 10 and −3 = 7.
        assertEquals(List.of(RCO_01.replace("2026-02-20", "2026-02-18"),
                "2026-02|RCO-01|RS11|Steel||2026-02-18|C||400||||",
                "2026-02|RCO-01|RS21|||2026-02-18|C|200|||||",
                "2026-02|RCO-01|RS11|Pump|RK-001|2026-02-18|C|||4|300|11|1200",
                "2026-02|RCO-01|RS21|Pump|RK-001|2026-02-18|C|||4|100|11|1100",
                "2026-02|RCO-01|RS21|Pump|RK-001|2026-02-18|C|||1|80|10|1020",
                "2026-02|RCO-01|RS11|Pump|RK-002|2026-02-18|C|||3|240|7|780",
                RCO_02,
                "2026-02|RCO-02|RS11|Valve|WW-001|2026-02-25|B|||2|150||"), rows(form, COLS));
        // Row 3, the first RK-001 line, also carries its audit time and source entry id 110402.
        assertEquals("2026-02-10 09:00:00|110402", rows(form, "syncauditdate|srcbillentryid").get(3));
    }

    @Test
    void businessStatusKeepsTheCostObjectsOfCompletedOrOtherOrders() {
        FormHost form = FormHost.open(FORM);
        // Status "C" keeps only the row whose status is C.
        form.set("bizstatus", "C");
        form.query();
        assertEquals(List.of(RCO_01), rows(form, COLS));
        // Status "A" keeps RCO-02, whose status is B, together with its outsourced stock-in line.
        form.set("bizstatus", "A");
        form.set("isshowmaterialdetail", true);
        form.query();
        assertEquals(List.of(RCO_02, "2026-02|RCO-02|RS11|Valve|WW-001|2026-02-25|B|||2|150||"), rows(form, COLS));
    }

    @Test
    void workOrderWithoutPeriodBringsEveryPeriodWithOpeningRowsAndBillLineOrder() {
        FormHost form = FormHost.open(FORM);
        form.set("fperiod", null);
        form.set("pombillno", "MO-R01");
        form.set("isshowmaterialdetail", true);
        form.query();
        // the opening-only row and the bill line order need the cost records of every period
        assertEquals(List.of("2026-01|finalResult|||1000", "2026-02|finalResult|||780", "2026-02|detail|RS11||",
                "2026-02|detail|RS21||", "2026-02|detail|RS11|RK-001|1200", "2026-02|detail|RS21|RK-001|1100",
                "2026-02|detail|RS21|RK-001|1020", "2026-02|detail|RS11|RK-002|780"),
                rows(form, "period|datatype|subelement|srcbillno|pdendamount"));
    }

    @Test
    void productFilterBringsTheOpeningRowsOfACoProductInItsMainCostObjectsResult() {
        FormHost form = FormHost.open(FORM);
        // Limits to period 1 and product 501, which has no result of its own.
        form.set("fperiod", new Object[]{1L});
        form.set("fmaterial", new Object[]{501L});
        form.set("isshowmaterialdetail", true);
        form.query();
        // RT-0004 is RCO-01's result; its entries also hold co-product 110004's
        assertEquals(List.of("110004|finalResult||40|0", "110004|detail|RS21||15"),
                rows(form, "costobject|datatype|subelement|pdcurramount|pdstartamount"));
    }

    @Test
    void columnsAreGroupedRenamedHiddenAndOnlySrcbillnoLinks() {
        FormHost form = FormHost.open(FORM);
        form.query();
        // Four column groups, each listing its child field keys in display order.
        assertEquals(List.of("期初成本:pdstartqty,pdstartamount", "投入成本:pdcurrqty,pdcurramount",
                "完工入库成本:currcomqty,currcomuse,currcomunitcost,currcomamount", "实时在制成本:pdendqty,pdendamount"),
                form.columns().stream().filter(c -> c instanceof ReportColumnGroup).map(c -> c.getCaption() + ":"
                        + ((ReportColumnGroup) c).getChildren().stream().map(x -> x.getFieldKey()).collect(Collectors.joining(",")))
                        .collect(Collectors.toList()));
        // Captions these reference and bill columns show after renaming.
        assertEquals("成本中心名称|成本核算对象名称|工单单号|工单行号|产品组|单据编号|成本要素名称|成本子要素名称",
                Arrays.stream("costcenter_ref_name|costobject_ref_name|srcbillnumber|srcbillrow|productgroup|billno|element|subelement"
                        .split("\\|")).map(k -> form.column(k).getCaption().toString()).collect(Collectors.joining("|")));
        assertTrue(form.column("billno").isHide() && form.column("srcbillno").isHide() && form.column("dealtype").isHide());
        // Without material detail the submaterial column is not built at all.
        assertNull(form.column("submaterial"));
        // Among the leaf columns only srcbillno is a hyperlink.
        assertEquals(List.of("srcbillno"), form.leafColumns().stream().filter(ReportColumn::isHyperlink)
                .map(ReportColumn::getFieldKey).collect(Collectors.toList()));
        // With detail on, srcbillno becomes visible, submaterial exists but is hidden, and
        // pdendqty carries unit=unit.
        form.set("isshowmaterialdetail", true);
        form.query();
        assertFalse(form.column("srcbillno").isHide());
        assertTrue(form.column("submaterial").isHide() && form.column("pdendqty").toString().contains("unit=unit"));
    }

    @Test
    void onlyStockInRowsLinkAndTheirBillOpensTheFinishCostReport() {
        FormHost form = FormHost.open(FORM);
        form.set("isshowmaterialdetail", true);
        form.query();
        // The summary row (0) and a material row with no bill (2) block the srcbillno link, while
        // stock-in row 3 blocks nothing.
        assertTrue(form.noLinkKeys(0).contains("srcbillno") && form.noLinkKeys(2).contains("srcbillno"));
        assertEquals(List.of(), form.noLinkKeys(3));
        // Following row 3 opens the finish cost report in a new main tab, filtered on this form's
        // org, book, currency and period plus the row's material 500 and bill RK-001.
        form.link("srcbillno", 3);
        ReportShowParameter shown = (ReportShowParameter) form.shownForms().get(0);
        assertEquals("aca_realtimefinishcostrpt", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("[org = 100, costaccount = 10, currency = 40040, fperiod = 2, fmaterial = 500, mftbillno = RK-001]",
                shown.getQueryParam().getFilter().getFilterItems().toString());
    }

    @Test
    void mergeSameBlanksRepeatedCostObjectAndBillValues() {
        FormHost form = FormHost.open(FORM);
        form.set("isshowmaterialdetail", true);
        form.set("mergesame", true);
        form.query();
        // Each cell is blanked when it repeats the row above; in the sixth row even subelement and
        // material go blank, because they match the preceding RS21 Pump row.
        assertEquals(List.of("2026-02|RCO-01|2026-02-18||Pump", "|||RS11|Steel", "|||RS21|", "|||RS11|Pump", "|||RS21|Pump", "||||",
                        "|||RS11|Pump", "2026-02|RCO-02|2026-02-25||Valve", "|||RS11|Valve"),
                rows(form, "period|costobject|bookdate|subelement|matresource"));
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        FormHost form = FormHost.open(FORM);
        form.query();
        // The logged form id is "aca_calcresultnew", not FORM.
        assertEquals(Arrays.asList("查询", "成本计算单查询", "aca_calcresultnew", 100L, 7L),
                List.copyOf(form.logEntries().get(0).values()));
    }
}
