/*
 * Checks the cost calculation result report form against a fixture loaded before each test, with
 * each test opening its own form. The tests cover defaults, opening with caller params, cascades
 * from org, account and the two detail switches, picker filtering and tips, required-field checks,
 * and row layout. The layout checks cover final results with subtotals, sub-element and material
 * detail rows, and merged repeated cells. Further tests check cutting the filter summary, reset,
 * export permission and query logging. The query helper fixes org 300 and periods 1 and 2, and the
 * hidden and rows helpers turn results into compact lists.
 */
package kd.macc.aca.report.feealloc;

import static kd.macc.aca.report.ReportTests.ids;
import static kd.macc.aca.report.ReportTests.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

class CostCalResultRptTest {

    private static final String FORM = "aca_calcresultrpt";
    private static final String NO_ORG = "请先选择核算组织。";

    @BeforeEach
    void load() {
        DataStore.load("src/test/resources/aca_calcresultrpt.json");
    }

    @Test
    void openingDefaultsTheOrgItsCostAccountCurrencyAndPeriod() {
        FormHost form = FormHost.open(FORM);
        assertEquals(List.of(100L, 10L, 1L, 1L), ids(form.value("org"), form.value("costaccount"), form.value("currency"), form.value("fperiod")));
        // Under the default org 100 the manufacturing org is required and editable. The cascade
        // test shows that under org 300 it is neither.
        assertTrue(form.isMustInput("manuorg") && form.isEnabled("manuorg"));
        RequestContext.set("7", 400L);
        form = FormHost.open(FORM);
        // With request context entry "7" set to 400L, a new form leaves org, account and currency
        // empty.
        assertEquals(List.of(), ids(form.value("org"), form.value("costaccount"), form.value("currency")));
    }

    @Test
    void openingWithCallerParamsFillsTheFilterAndQueriesAtOnce() {
        // The caller's org 300 and account 13 load currency 2 and period 3. The form queries once
        // on open, giving no rows but one log entry.
        FormHost form = FormHost.open(FORM, Map.of("custparam", "{\"orgId\": 300, \"costAccountId\": 13}"));
        assertEquals(List.of(300L, 13L, 2L, 3L), ids(form.value("org"), form.value("costaccount"), form.value("currency"), form.value("fperiod")));
        assertEquals(List.of(), form.rows());
        assertEquals(1, form.logEntries().size());
    }

    @Test
    void cascadesFollowTheOrgTheCostAccountAndTheDetailSwitches() {
        FormHost form = FormHost.open(FORM);
        form.set("manuorg", 200L);
        form.set("fcostcenter", new Object[]{34L});
        // Moving to org 300 loads account 12, clears the manufacturing org and cost center, and
        // makes the manufacturing org neither required nor editable.
        form.set("org", 300L);
        assertEquals(List.of(12L, 1L, 2L), ids(form.value("costaccount"), form.value("currency"), form.value("fperiod")));
        assertEquals(List.of(), ids(form.value("manuorg"), form.value("fcostcenter")));
        assertFalse(form.isMustInput("manuorg") || form.isEnabled("manuorg"));
        form.set("costaccount", 13L);
        assertEquals(List.of(2L, 3L), ids(form.value("currency"), form.value("fperiod")));
        // Org 600 has no cost account, so both the account and the period stay empty.
        form.set("org", 600L);
        assertEquals(List.of(), ids(form.value("costaccount"), form.value("fperiod")));
        form.set("isshowmaterialdetail", true);
        // Turning material detail on turns sub-elements on, and turning sub-elements off turns
        // material detail off.
        assertEquals(true, form.value("isshowsubelement"));
        form.set("isshowsubelement", false);
        assertEquals(false, form.value("isshowmaterialdetail"));
    }

    @Test
    void pickersListOnlyWhatTheirFiltersAllow() {
        FormHost form = FormHost.open(FORM);
        assertEquals(List.of(100L, 300L, 500L), ids(form.f7("org")));
        assertEquals(List.of(200L), ids(form.f7("manuorg")));
        assertEquals(List.of(10L), ids(form.f7("costaccount")));
        form.set("org", 300L);
        assertEquals(List.of(12L, 13L), ids(form.f7("costaccount")));
        assertEquals(List.of(2L, 3L), ids(form.f7("fperiod")));
        assertEquals(List.of(30L, 31L), ids(form.f7("fcostcenter")));
        assertEquals(List.of(40L, 41L, 42L), ids(form.f7("fcostobject")));
        // Cost center 31 narrows the cost object picker to its object 42.
        form.set("fcostcenter", new Object[]{31L});
        assertEquals(List.of(42L), ids(form.f7("fcostobject")));
    }

    @Test
    void pickersThatNeedTheOrgOrCostAccountStayShutWithATip() {
        FormHost form = FormHost.open(FORM);
        form.set("costaccount", null);
        assertNull(form.f7("fperiod"));
        form.set("org", null);
        for (String key : new String[]{"manuorg", "fcostcenter", "fcostobject", "costaccount"}) {
            assertNull(form.f7(key), key);
        }
        // Tips follow call order: the period picker asks for the cost account first, then four
        // pickers ask for the org.
        assertEquals(List.of("请先选择成本账簿。", NO_ORG, NO_ORG, NO_ORG, NO_ORG), form.tips());
    }

    @Test
    void queryRefusesWhileARequiredFieldIsEmpty() {
        FormHost form = FormHost.open(FORM);
        // Org 100 requires the manufacturing org, so the query is refused until it is set; after
        // that it returns an empty list.
        assertNull(form.query());
        form.set("manuorg", 200L);
        assertEquals(List.of(), form.query());
        form.set("org", 300L);
        form.set("fperiod", null);
        assertNull(form.query());
        assertEquals(List.of("有必填内容未填写。", "有必填内容未填写。"), form.tips());
    }

    @Test
    void queryShowsFinalResultsWithSubtotalsAndTotal() {
        FormHost form = query(false, false, false);
        // Without sub-elements or material detail, both the element and sub-material columns are
        // hidden.
        assertEquals(List.of(true, true), hidden(form, "element", "submaterial"));
        List<String> rows = rows(form, "period", "costcenter", "costobject", "material", "unitfield",
                "matversion", "pdstartqty", "pdcurramount", "colourrule", "currencyfield");
        // Periods run newest first, each cost center gets a subtotal, then each period, then the
        // grand total. Amounts trace as 20+5=25 for CC30, 25+7=32 for P2, and 32+9=41 overall.
        assertEquals(List.of("P2|CC30|CO40|M500|PCS||3|20|Y|CNY", "P2|CC30|CO41|M501|PCS|V2||5|Y|CNY",
                "|CC30小计|||||2.5|25|Y|CNY", "P2|CC31|CO42|M504||||7|Y|CNY", "|CC31小计|||||0|7|Y|CNY",
                "P2小计||||||2.5|32|Y|CNY", "P1|CC30|CO40|M500||||9|Y|CNY", "|CC30小计|||||0|9|Y|CNY",
                "P1小计||||||0|9|Y|CNY", "合计||||||2.5|41|Y|CNY"), rows);
    }

    @Test
    void subElementsRollDetailsUpAndDropAllZeroOnes() {
        FormHost form = query(true, false, false);
        // A final result row carries the colour mark, and its detail rows repeat the amounts under
        // element E70 and sub-element S71 without the mark.
        assertEquals(List.of("CO40|||3|10|20|Y", "CO40|E70|S71||10|20|", "CO41|||||5|Y"),
                rows(form.rows().subList(0, 3), "costobject", "element", "subelement", "pdstartqty", "pdstartamount", "pdcurramount", "colourrule"));
        // Sub-elements reveal the element and currcomuse columns, while sub-materials stay hidden.
        assertEquals(List.of(false, false, true), hidden(form, "element", "currcomuse", "submaterial"));
        // Every final result of P3 has its material: the details still roll up and the zero one goes.
        form.set("fperiod", new Object[]{3L});
        form.query();
        assertEquals(List.of("CC30|CO40||1|77.2", "CC30|CO40|S71||77.2", "CC30小计|||1|77.2", "|||1|77.2", "|||1|77.2"),
                rows(form.rows(), "costcenter", "costobject", "subelement", "pdstartqty", "pdstartamount"));
        // A detail row without the main material shows under its final result.
        form.set("fperiod", new Object[]{9L});
        form.query();
        assertEquals(List.of("CO41|M501||5", "CO41||S71|5"),
                rows(form.rows().subList(0, 2), "costobject", "material", "subelement", "pdcurramount"));
    }

    @Test
    void materialDetailShowsSubMaterialsAtTheirUnitPrecision() {
        FormHost form = query(true, true, false);
        // Material detail adds one row per sub-material under its cost object, each with its own
        // unit, and quantities are shown at that unit's precision.
        assertEquals(List.of("CO40||PCS|3|", "CO40|M502|M|1.01|1.5", "CO40|M503|M|2|", "CO41||PCS||"),
                rows(form.rows().subList(0, 4), "costobject", "submaterial", "unitfield", "pdstartqty", "currcomuse"));
        assertEquals(List.of(false, false), hidden(form, "element", "submaterial"));
    }

    @Test
    void mergeSameBlanksRepeatedPeriodCostCenterAndCostObject() {
        List<String> rows = rows(query(true, true, true).rows(), "period", "costcenter", "costobject", "material");
        // Consecutive rows blank any period, cost center or cost object equal to the row above.
        // The CC31 row still shows its cost center because it changed.
        assertEquals(List.of("P2|CC30|CO40|M500", "|||", "|||", "||CO41|M501", "|CC30小计||", "|CC31|CO42|M504"),
                rows.subList(0, 6));
    }

    @Test
    void filterSummaryCutsALongCostObjectList() {
        FormHost form = FormHost.open(FORM);
        form.set("org", 300L);
        // Fills the cost object filter with 1500 copies of the same id so that the summary text
        // becomes long.
        form.set("fcostobject", Collections.nCopies(1500, 40L));
        form.query();
        String text = form.filterText();
        assertTrue(text.contains("成本核算对象：[40 CO40; 40 CO40"));
        // The 7 subtracted is the length of the cost object label, so the value text after it is
        // cut to 9994 characters plus the ellipsis.
        assertEquals(9994 + "……".length(), text.indexOf(" 显示成本子要素") - text.indexOf("成本核算对象：") - 7);
    }

    @Test
    void resetClearsThePeriodAndExportNeedsThePermissionItem() {
        FormHost form = FormHost.open(FORM);
        assertTrue(form.op("reset"));
        assertEquals(List.of(), ids(form.value("fperiod")));
        assertTrue(form.op("exportexcel"));
        form.set("org", 500L);
        // Org 500 lacks the permission item, so the sync export is refused with the error below.
        assertFalse(form.op("syncexportexcel"));
        assertEquals(List.of("无“成本计算单”的“导出”权限，请联系管理员。"), form.errors());
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        FormHost form = query(false, false, false);
        form.query();
        assertEquals(2, form.logEntries().size());
        // The helper already queried once, so this query writes the second entry: operation,
        // report title, form key, org 300 and 7L.
        assertEquals(List.of("查询", "成本计算单查询", FORM, 300L, 7L), List.copyOf(form.logEntries().get(1).values()));
    }

    private static FormHost query(boolean subElement, boolean materialDetail, boolean mergeSame) {
        FormHost form = FormHost.open(FORM);
        form.set("org", 300L);
        form.set("fperiod", new Object[]{1L, 2L});
        // The sub-element switch is set before material detail. Set the other way round, setting
        // sub-elements off would turn material detail off.
        form.set("isshowsubelement", subElement);
        form.set("isshowmaterialdetail", materialDetail);
        form.set("mergesame", mergeSame);
        form.query();
        return form;
    }

    private static List<Boolean> hidden(FormHost form, String... keys) {
        // Returns each column's hidden flag in the order the keys are given.
        return Stream.of(keys).map(k -> form.column(k).isHide()).collect(Collectors.toList());
    }
}
