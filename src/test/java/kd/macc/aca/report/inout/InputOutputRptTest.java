/*
 * Drives the input-output query report form "aca_inoutqueryrpt" through FormHost against data
 * reloaded from inout.json before every test. The tests cover the filter defaults on open, the ids
 * each F7 picker offers, and how clearing or switching the org or cost account resets the fields
 * that depend on it. They also check the tips and errors raised when a prerequisite is empty, the
 * rows a query returns, and the log entry each query writes. Expected rows are "|"-joined cells of
 * COLUMNS in the order the query returns them.
 */
package kd.macc.aca.report.inout;

import static kd.macc.aca.report.ReportTests.ids;
import static kd.macc.aca.report.ReportTests.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

class InputOutputRptTest {

    /**
     * Tip expected from every picker that needs the accounting org while the org is empty.
     */
    private static final String NO_ORG = "请先选择核算组织。";
    /**
     * The order here fixes the cell order of each expected row string below, and an empty cell
     * shows as two adjacent bars, as finadjustqty does in most rows.
     */
    private static final String[] COLUMNS = ("period,manuorg,costcenter,costobject,cobillno,productnum,startnum,startchangenum,"
            + "currentinput,currentfinish,endproductchange,pdendqty,checknum,profitnum,finadjustqty,fincheckqty").split(",");

    @BeforeEach
    void load() {
        // Reloading before each test undoes in-memory edits such as the enablemultifactory change
        // made in the single-factory test.
        DataStore.load("src/test/resources/inout.json");
    }

    @Test
    void openingDefaultsTheAccountingOrgItsCostAccountAndCurrentPeriod() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        assertEquals(List.of(100L), ids(form.value("org")));
        assertTrue(form.isVisible("manuorgf"));
        assertEquals(List.of(10L), ids(form.value("costaccount")));
        assertEquals(List.of(2L), ids(form.value("mulperiod")));
    }

    @Test
    void openingUnderAnOrgThatDoesNoAccountingLeavesTheFiltersEmpty() {
        // Logs in under org 400, which opens with no accounting org, so no cost account is
        // defaulted and the period list stays empty.
        RequestContext.set("7", 400L);
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        assertNull(form.value("org"));
        assertNull(form.value("costaccount"));
        assertEquals(List.of(), ids(form.value("mulperiod")));
    }

    @Test
    void pickersListOnlyWhatTheirFiltersAllow() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        assertEquals(List.of(100L, 300L), ids(form.f7("org")));
        assertEquals(List.of(200L), ids(form.f7("manuorgf")));
        assertEquals(List.of(30L, 31L), ids(form.f7("costcenterf")));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount")));
        // Period 9 is offered even though, as noPeriodWithDatesGivesNoRows shows, it has no dates.
        assertEquals(List.of(1L, 2L, 3L, 9L), ids(form.f7("mulperiod")));
        // Picking cost center 31 narrows the cost object picker from everything in the org to
        // object 42.
        form.set("costcenterf", new Object[]{31L});
        assertEquals(List.of(42L), ids(form.f7("costobjectf")));
    }

    @Test
    void pickersThatNeedTheOrgOrCostAccountStayShutWithATip() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        // With only the cost account cleared, the period picker alone refuses, adding the
        // cost-account tip.
        form.set("costaccount", null);
        assertNull(form.f7("mulperiod"));
        assertEquals(List.of("请先选择成本账簿。"), form.tips());
        form.set("org", null);
        for (String key : new String[]{"manuorgf", "costcenterf", "costaccount", "costobjectf"}) {
            assertNull(form.f7(key), key);
        }
        // Restoring the cost account is not enough, because the org is still empty: the period
        // picker refuses again and adds a fifth NO_ORG, after the four from the loop.
        form.set("costaccount", 10L);
        assertNull(form.f7("mulperiod"));
        assertEquals(List.of("请先选择成本账簿。", NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG), form.tips());
    }

    @Test
    void changingTheOrgOrCostAccountResetsWhatDependsOnIt() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        form.set("manuorgf", 200L);
        form.set("costcenterf", new Object[]{30L});
        // Org 300 clears and hides manuorgf, empties the cost centers, and defaults its own cost
        // account 12 and that book's period 1.
        form.set("org", 300L);
        assertNull(form.value("manuorgf"));
        assertFalse(form.isVisible("manuorgf"));
        assertEquals(List.of(), ids(form.value("costcenterf")));
        assertEquals(List.of(12L), ids(form.value("costaccount")));
        assertEquals(List.of(1L), ids(form.value("mulperiod")));
        form.set("costaccount", null);
        assertEquals(List.of(), ids(form.value("mulperiod")));
        // Back under org 100, book 11 defaults period 3 rather than 2, so the period follows the
        // chosen book.
        form.set("org", 100L);
        form.set("costaccount", 11L);
        assertEquals(List.of(3L), ids(form.value("mulperiod")));
    }

    @Test
    void queryRefusesWithoutOrgCostAccountOrPeriods() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        // Each refused query reports only one error, and the order shows the org is checked before
        // the cost account, which is checked before the periods.
        form.set("mulperiod", null);
        assertNull(form.query());
        form.set("costaccount", null);
        assertNull(form.query());
        form.set("org", null);
        assertNull(form.query());
        assertEquals(List.of("请选择“核算期间”。", "请选择“成本账簿”。", "请先选择核算组织"), form.errors());
    }

    @Test
    void queryShowsTheRowsWithEachCostObjectsSourceRow() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        // Reduces each row to cost object id, source bill row and the integer end quantity, which
        // can be negative, as for object 41.
        List<String> rows = form.query().stream()
                .map(row -> ids(row.get("costobject")) + " " + row.get("srcbillrow") + " " + row.getBigDecimal("pdendqty").intValue())
                .collect(Collectors.toList());
        assertEquals(List.of("[41] 2 -3", "[40] 1 10", "[42] 1 11"), rows);
    }

    @Test
    void twoPeriodsJoinTheFourSourcesWithSavedCheckAndOrder() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        // Rows of the later period come first, and within it the order is 41, 40, 42, not by id.
        form.set("mulperiod", new Object[]{1L, 2L});
        form.query();
        // The values satisfy profitnum = checknum − (startnum + startchangenum + currentinput −
        // currentfinish + endproductchange); for CO-40 that is 8 − (10 + 2 + 5 − 7 − 1) = −1.
        assertEquals(List.of(
                "2026-02|F200|CC30|CO-41|CO-41|M501|0|0|0|3|0|-3|-3|0||3",
                "2026-02|F200|CC30|CO-40|CO-40|M500|10|2|5|7|-1|10|8|-1|1|8",
                "2026-02|F201|CC31|CO-42|CO-42|M502|7|0|4|0|0|11|11|0||0",
                "2026-01|F200|CC30|CO-40|CO-40|M500|0|0|10|0|0|10|10|0||0"), rows(form, COLUMNS));
    }

    @Test
    void chosenManufacturingOrgLimitsEverySourceWithTheOpeningQuantity() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        // Manufacturing org 200 drops CO-42, which sits under F201, while CO-40 keeps its opening
        // quantity of 10.
        form.set("manuorgf", 200L);
        form.query();
        assertEquals(List.of(
                "2026-02|F200|CC30|CO-41|CO-41|M501|0|0|0|3|0|-3|-3|0||3",
                "2026-02|F200|CC30|CO-40|CO-40|M500|10|2|5|7|-1|10|8|-1|1|8"), rows(form, COLUMNS));
    }

    @Test
    void chosenCostObjectBringsItsJointAndByProducts() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        // Choosing only object 40 also returns CO-41, listed before it.
        form.set("costobjectf", new Object[]{40L});
        form.query();
        assertEquals(List.of("CO-41", "CO-40"), rows(form, "costobject"));
    }

    @Test
    void singleFactoryOrgKeysRowsOnManuorgZeroAndIgnoresAChosenOne() {
        // Turning off multi-factory on the first org makes the manuorg cell empty, so the chosen
        // factory 200 no longer excludes CO-42.
        DataStore.docs("bos_org").get(0).put("enablemultifactory", false);
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        form.set("manuorgf", 200L);
        form.query();
        // CO-40's check here is 9, so profitnum is 9 − 9 = 0 and finadjustqty is empty, unlike the
        // multi-factory run.
        assertEquals(List.of(
                "2026-02||CC30|CO-41|CO-41|M501|0|0|0|3|0|-3|-3|0||3",
                "2026-02||CC30|CO-40|CO-40|M500|10|2|5|7|-1|10|9|0||7",
                "2026-02||CC31|CO-42|CO-42|M502|7|0|4|0|0|11|11|0||0"), rows(form, COLUMNS));
    }

    @Test
    void noPeriodWithDatesGivesNoRows() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        form.set("mulperiod", new Object[]{9L});
        // An empty list means the query ran, whereas a refused query returns null.
        assertEquals(List.of(), form.query());
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        FormHost form = FormHost.open("aca_inoutqueryrpt");
        form.query();
        form.query();
        // Each query adds its own entry, so two queries give two.
        assertEquals(2, form.logEntries().size());
        // The entry values are the operation, the report name, the form id, org 100 and the value
        // 7.
        assertEquals(Arrays.asList("查询", "投入产出查询", "aca_inoutqueryrpt", 100L, 7L),
                List.copyOf(form.logEntries().get(1).values()));
    }
}
