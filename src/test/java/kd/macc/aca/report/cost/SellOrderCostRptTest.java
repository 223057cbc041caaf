/*
 * Drives the sale order cost query (MTO) form, opened afresh in form before each test over
 * reloaded data. The tests check the default org, book and currency, and the resets when the org
 * or sale org changes. They check the chain between the three display switches, and pickers for
 * orgs, sale orders, track numbers, production orders and materials with their date and org
 * filters. They also cover the order in which the query checks its required fields, column hiding
 * and blanked repeated values, export permission and logging.
 */
package kd.macc.aca.report.cost;

import static kd.macc.aca.report.ReportTests.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

class SellOrderCostRptTest {

    /**
     * Tip expected once for each sale picker refused while no sale org is chosen.
     */
    private static final String NO_SALE_ORG = "请选择“销售组织”。";

    private FormHost form;

    @BeforeEach
    void open() {
        DataStore.load("src/test/resources/aca_orderquery.json");
        form = FormHost.open("aca_orderquery");
    }

    @Test
    void openingDefaultsTheOrgItsOnlyUsableAccountAndItsCurrency() {
        // ids turns a single value into a one-element list, so each default is compared as a list.
        assertEquals(List.of(100L), ids(form.value("org")));
        assertEquals(List.of(10L), ids(form.value("costaccount")));
        assertEquals(List.of(5L), ids(form.value("currency")));
    }

    @Test
    void theDefaultAccountIsTheMainOneAmongSeveralAndNoneWithoutAMain() {
        // Org 101 has several books and 12 is chosen as the main one. Org 102 yields no book, and
        // the context value 200 yields no org at all.
        RequestContext.set("7", 101L);
        assertEquals(List.of(12L), ids(FormHost.open("aca_orderquery").value("costaccount")));
        RequestContext.set("7", 102L);
        assertNull(FormHost.open("aca_orderquery").value("costaccount"));
        RequestContext.set("7", 200L);
        assertNull(FormHost.open("aca_orderquery").value("org"));
    }

    @Test
    void changingTheOrgResetsTheAccountCurrencyAndTheManufacturingChoices() {
        form.set("fmanuorg", 300L);
        form.set("ftracknumber", new Object[]{1L});
        form.set("fprobillno", new Object[]{311L});
        form.set("fmaterial", 501L);
        // Moving to org 101 takes its main book 12 and no currency. It also clears manufacturing
        // org, production orders and material; setting book 10 brings currency 5 back.
        form.set("org", 101L);
        assertEquals(List.of(12L), ids(form.value("costaccount")));
        assertNull(form.value("currency"));
        assertNull(form.value("fmanuorg"));
        assertEquals(List.of(), ids(form.value("fprobillno")));
        assertNull(form.value("fmaterial"));
        form.set("costaccount", 10L);
        assertEquals(List.of(5L), ids(form.value("currency")));
    }

    @Test
    void changingTheSaleOrgClearsItsOrdersMaterialAndTrackNumbers() {
        form.set("fsaleorg", 200L);
        form.set("fsalebillno", new Object[]{21L});
        form.set("fsalemat", 501L);
        form.set("ftracknumber", new Object[]{1L});
        // A new sale org clears that org's sale orders, sale material and track numbers.
        form.set("fsaleorg", 201L);
        assertEquals(List.of(), ids(form.value("fsalebillno")));
        assertNull(form.value("fsalemat"));
        assertEquals(List.of(), ids(form.value("ftracknumber")));
    }

    @Test
    void theDisplaySwitchesKeepTheirChain() {
        // Material detail turns order cost and sub-elements on. Sub-elements off turns detail off
        // but keeps order cost, and order cost off turns both others off.
        form.set("showmaterialdetail", true);
        assertEquals(List.of(true, true), List.of(form.value("showordercost"), form.value("showsubelement")));
        form.set("showsubelement", false);
        assertEquals(false, form.value("showmaterialdetail"));
        assertEquals(true, form.value("showordercost"));
        form.set("showmaterialdetail", true);
        form.set("showordercost", false);
        assertEquals(List.of(false, false), List.of(form.value("showsubelement"), form.value("showmaterialdetail")));
    }

    @Test
    void orgAccountAndOrgPickersListPermittedOrgsOfTheirDuty() {
        // Each org picker lists only the orgs of its own duty; with the org cleared, the book
        // picker is refused with one tip.
        assertEquals(List.of(100L, 101L, 102L), ids(form.f7("org")));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount")));
        assertEquals(List.of(200L, 201L), ids(form.f7("fsaleorg")));
        assertEquals(List.of(300L, 301L), ids(form.f7("fmanuorg")));
        form.set("org", null);
        assertNull(form.f7("costaccount"));
        assertEquals(List.of("请选择“核算组织”。"), form.tips());
    }

    @Test
    void salePickersListWhatAuditedOrdersOfTheSaleOrgCarry() {
        for (String key : new String[]{"ftracknumber", "fsalebillno", "fsalemat"}) {
            assertNull(form.f7(key), key);
        }
        assertEquals(List.of(NO_SALE_ORG, NO_SALE_ORG, NO_SALE_ORG), form.tips());
        form.set("fsaleorg", 200L);
        assertEquals(List.of(1L, 2L, 3L), ids(form.f7("ftracknumber")));
        assertEquals(List.of(21L, 22L), ids(form.f7("fsalebillno")));
        assertEquals(List.of(501L, 502L), ids(form.f7("fsalemat")));
        // The sale date range 02-01 to 03-01 drops track number 3, and moving the end to 03-10
        // brings it back.
        form.set("salestartdate", DataStore.parseDate("2026-02-01"));
        form.set("saleenddate", DataStore.parseDate("2026-03-01"));
        assertEquals(List.of(1L, 2L), ids(form.f7("ftracknumber")));
        form.set("saleenddate", DataStore.parseDate("2026-03-10"));
        assertEquals(List.of(1L, 2L, 3L), ids(form.f7("ftracknumber")));
        // Sale order 22 narrows the materials to 502. Sale org 201 lists track numbers 1 to 4 even
        // with the date range still set.
        form.set("fsalebillno", new Object[]{22L});
        assertEquals(List.of(502L), ids(form.f7("fsalemat")));
        form.set("fsaleorg", 201L);
        assertEquals(List.of(1L, 2L, 3L, 4L), ids(form.f7("ftracknumber")));
    }

    @Test
    void productionPickersFollowTheTrackNumbersManufacturingOrgAndDates() {
        // Without track numbers the production order picker asks for them, and the material picker
        // reports that no production order was found.
        assertNull(form.f7("fprobillno"));
        assertNull(form.f7("fmaterial"));
        assertEquals(List.of("请选择“跟踪号”。", "未查询到生产工单。"), form.tips());
        form.set("ftracknumber", new Object[]{1L, 2L});
        assertEquals(List.of(311L, 321L), ids(form.f7("fprobillno")));
        assertEquals(List.of(501L, 502L), ids(form.f7("fmaterial")));
        form.set("fprobillno", new Object[]{321L});
        assertEquals(List.of(502L), ids(form.f7("fmaterial")));
        form.set("fmanuorg", 300L);
        // Manufacturing org 300 keeps order 311. Dropping it and setting production dates 03-01 to
        // 03-15 keeps only 321, and track number 3 has no orders in that range.
        assertEquals(List.of(311L), ids(form.f7("fprobillno")));
        form.set("fmanuorg", null);
        form.set("prostartdate", DataStore.parseDate("2026-03-01"));
        form.set("proenddate", DataStore.parseDate("2026-03-15"));
        assertEquals(List.of(321L), ids(form.f7("fprobillno")));
        form.set("ftracknumber", new Object[]{3L});
        assertEquals(List.of(), ids(form.f7("fprobillno")));
    }

    @Test
    void queryRefusesInTheOrderOrgAccountTrackNumberSaleOrg() {
        // Each step clears one more field, so each refusal reports the next earlier check in org,
        // book, track number, sale org order. The tips are listed in the order the refusals
        // happened.
        form.set("ftracknumber", new Object[]{1L});
        assertNull(form.query());
        form.set("ftracknumber", null);
        assertNull(form.query());
        form.set("costaccount", null);
        assertNull(form.query());
        form.set("org", null);
        assertNull(form.query());
        assertEquals(List.of("请选择销售组织。", "请选择跟踪号。", "请选择成本账簿。", "请选择核算组织。"), form.tips());
    }

    @Test
    void rowsHideTheSwitchedOffColumnsAndBlankRepeatedOrderValues() {
        form.set("fsaleorg", 200L);
        form.set("ftracknumber", new Object[]{1L});
        List<DynamicObject> rows = form.query();
        for (String key : new String[]{"probillno", "finishamt", "element", "submat"}) {
            assertTrue(form.column(key).isHide(), key);
        }
        // pdendqty has no column until sub-elements are shown.
        assertNull(form.column("pdendqty"));
        assertFalse(form.column("ordercost").isHide());
        // The second row blanks the order values repeated from SO-1/MO-1, leaving only its own
        // input amount 4.0.
        assertEquals("SO-1 MO-1 9.0 6.0|null null null 4.0|SO-1 MO-2 3.0 3.0", rows.stream()
                .map(r -> r.get("salebillno") + " " + r.get("probillno") + " " + r.get("ordercost") + " " + r.get("inputamt"))
                .collect(Collectors.joining("|")));
        form.set("showsubelement", true);
        form.query();
        assertFalse(form.column("element").isHide());
        assertFalse(form.column("finishamt").isHide());
        assertTrue(form.column("submat").isHide());
        assertFalse(form.column("pdendqty").isHide());
    }

    @Test
    void exportNeedsThePermissionItemOnTheOrgAndEachQueryIsLogged() {
        // Org 100 may export and org 101 may not, with one error. With the org empty, export is
        // not refused.
        assertTrue(form.op("exportexcel"));
        form.set("org", 101L);
        assertFalse(form.op("syncexportexcel"));
        assertEquals(List.of("无“销售订单成本分析查询”的“导出”权限，请联系管理员。"), form.errors());
        form.set("org", null);
        assertTrue(form.op("exportexcel"));
        form.set("org", 100L);
        form.set("fsaleorg", 200L);
        form.set("ftracknumber", new Object[]{1L});
        form.query();
        assertEquals(List.of("查询", "销售订单成本分析查询(MTO)", "aca_orderquery", 100L, 7L),
                List.copyOf(form.logEntries().get(0).values()));
    }
}
